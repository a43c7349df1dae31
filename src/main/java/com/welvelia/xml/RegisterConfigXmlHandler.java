/*
 * Builds an IntroSection from a registration form XML stream and hands it to
 * RegisterIntroPage.introConfig when the XCORegistrationFormConfiguration element closes. A state
 * value tracks the position: 0 outside the form, 1 inside it, 2 inside one Entry. startElement
 * creates objects and reads attributes. endElement reads the text that characters gathered since
 * the latest start tag and stores it in the form. Each Entry gets a fresh ItemHolder wired to its
 * ResponseFlag, RegisterLabel and TextEntry; the Control, Label and EditField start tags fill
 * these before the Entry end tag appends the holder to the form's choices.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.activities.intropages.RegisterIntroPage;
import com.welvelia.activities.intropages.customer.IntroSection;
import com.welvelia.activities.intropages.customer.ItemHolder;
import com.welvelia.activities.intropages.customer.RegisterLabel;
import com.welvelia.activities.intropages.customer.ResponseFlag;
import com.welvelia.activities.intropages.customer.TextEntry;

import org.xml.sax.Attributes;

public class RegisterConfigXmlHandler extends XmlValueHandler {
	private static final String TAG = RegisterConfigXmlHandler.class.getSimpleName();

	/**
	 * 0 = outside the form, 1 = in the form body, 2 = inside an Entry; only startElement moves it
	 * up and only endElement moves it back down.
	 */
	private int state =0;

	private IntroSection registerForm = null;
	private ItemHolder entry = null;
	private ResponseFlag control = null;
	private RegisterLabel label = null;
	private TextEntry editField = null;
	
	StringBuffer text = null;
	
	public RegisterConfigXmlHandler(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Returns 0 when the attribute is absent or not a whole number: getValue gives null and
	 * parseInt throws, and X="12.5" also yields 0.
	 */
	private int parseIntAttribute(Attributes attrs, String name) {
		int id = 0;
		try {
			id = Integer.parseInt(attrs.getValue(name));
		} catch (Exception e) {}
		return id;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside the form is dropped; text is also null until the first start tag arrives.
		if (state == 0) return;
		if (ch == null || length == 0 || text == null) return; 
		
		try {
			text.append(ch, start, length);
		} catch (Exception e) {
			Log.e(getClass().getName(), "XML ch[] appending exception:"+ e.getMessage());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qNameStr) {
		switch (state) {
		case 1://registration form
			if (localName.equalsIgnoreCase("ParticipantsOnCloud"))
				registerForm.enabled = bufferToBoolean(text);
			else if (localName.equalsIgnoreCase("DefaultFontSize"))
				registerForm.maxLength = bufferToInt(text);
			else if (localName.equalsIgnoreCase("DefaultTextColor"))
				registerForm.title = text.toString();
			else if (localName.equalsIgnoreCase("RegisterFailureErrorMessage"))
				registerForm.label = text.toString();
			else if (localName.equalsIgnoreCase("FormHeight"))
				registerForm.position = bufferToInt(text);
			else if (localName.equalsIgnoreCase("XCORegistrationFormConfiguration"))
				state = 0;

			break;
		case 2:
			if (localName.equalsIgnoreCase("Entry")) {
				registerForm.choices.add(entry);
				entry=null;
				state = 1;
			}
			break;
		default:
			break;
		}		
		// Runs after the switch, so the form is published whatever the state is when its closing
		// tag arrives; in state 1 the switch has just set state back to 0.
		if (localName.equalsIgnoreCase("XCORegistrationFormConfiguration"))
			RegisterIntroPage.introConfig = registerForm;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// A new buffer per start tag means a container's end tag sees only the text after its last
		// child began, not its whole content.
		text = new StringBuffer();

		switch (state) {
		case 0:
			if (localName.equalsIgnoreCase("XCORegistrationFormConfiguration")) {
				state = 1;
				registerForm = new IntroSection();
			}
			break;
		case 1://form entry
			if (localName.equalsIgnoreCase("Entry")) {
				state = 2;
				entry = new ItemHolder();
				control = new ResponseFlag();
				label = new RegisterLabel();
				editField = new TextEntry();
				
				entry.flag = control;
				entry.entry = label;
				entry.detail = editField;
			}
			break;
		case 2:
			if (localName.equalsIgnoreCase("Control")) {
				// Unlike parseIntAttribute, a missing or non-numeric RegistrationRequired throws
				// out of the parse; any value above 0, such as 2, makes the flag true, and 0 or a
				// negative value makes it false.
				control.value = Integer.parseInt(attributes.getValue("RegistrationRequired"))>0? true : false;
			}
			else if (localName.equalsIgnoreCase("Label")) {//location
				label.text = attributes.getValue("Text");
				label.x = parseIntAttribute(attributes, "X");
				label.y = parseIntAttribute(attributes, "Y");
				label.width = parseIntAttribute(attributes, "Width");
				label.height = parseIntAttribute(attributes, "Height");
				String value = attributes.getValue("FontSize");
				// An absent FontSize gives 0, but a present non-numeric one throws.
				label.fontSize = value != null ? Integer.parseInt(value) : 0;
			}
			else if (localName.equalsIgnoreCase("EditField")) {//location
				editField.text = attributes.getValue("Type");
				editField.caption = attributes.getValue("Source");
				editField.hint = attributes.getValue("Action");
				editField.left = parseIntAttribute(attributes, "X");
				editField.top = parseIntAttribute(attributes, "Y");
				// right and bottom take the Width and Height values as given, not X+Width or
				// Y+Height.
				editField.right = parseIntAttribute(attributes, "Width");
				editField.bottom = parseIntAttribute(attributes, "Height");
				
				String value = attributes.getValue("FontSize");
				editField.lines = value != null ? Integer.parseInt(value) : 0;
			}
			break;
		default:
			break;
		}
	}
}
