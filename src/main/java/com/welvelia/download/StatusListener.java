/*
 * Single callback that receives a changed status as an int.
 */
package com.welvelia.download;

public interface StatusListener {

  void onChanged(int status);

}
