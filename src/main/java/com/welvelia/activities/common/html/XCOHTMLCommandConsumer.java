/*
 * Receives app commands that parse recognized but did not run itself.
 */
package com.welvelia.activities.common.html;

public interface XCOHTMLCommandConsumer
{
    public void xcoHTMLCommandExecute(XCOHTMLCommand command);
}
