/*
 * Lazily created singleton that holds a queue of key/value steps. Each consuming method removes
 * the head step and acts only if its key is the one that method expects, so steps must be queued
 * in the order the screens will ask for them. clearAll drops the instance, and the next
 * getInstance starts with no queue.
 */
package com.welvelia.activities.common;

import android.app.Activity;
import android.util.Log;

import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.content.db.GpMenuItem;

import java.util.ArrayList;

public class Macro {
    private static Macro _instance = null;
    private static final String TAG = Macro.class.getSimpleName();

    /**
     * The head of the queue is index 0; null or empty means no macro is running.
     */
    public ArrayList<MacroKVPair> macro = null;

    public static Macro getInstance() {
        if (_instance == null) {
            _instance = new Macro();

        }
        return _instance;
    }

    public static void clearAll() {
        _instance = null;
    }

    /**
     * Removes the head step and returns its value as an int only when its key is ObjectIndex. A
     * step with another key is still consumed and yields 0. For example, a head of ("ObjectIndex",
     * "3") returns 3.
     */
    public int getObjectIndex() {
        int objectIndex = 0;
        if ((macro != null) && (macro.size() != 0)) {
            MacroKVPair macroKVPair = macro.get(0);
            macro.remove(0);

            if (macroKVPair.doesKeyMatch(MacroKVPair.Key_ObjectIndex)) {
                objectIndex = Integer.parseInt(macroKVPair.value);
            }
        }


        return objectIndex;
    }

    /**
     * Removes the head step and opens the tab bar from the given activity only when it is a Tab
     * step.
     */
    public void executeMacroForActivity(Activity activity) {
        if ((macro != null) && (macro.size() != 0)) {
            MacroKVPair macroKVPair = macro.get(0);
            macro.remove(0);
            if (macroKVPair.doesKeyMatch(MacroKVPair.Key_Tab)) {
                TabBarController.open(activity);
            }
        }
    }

    /**
     * Removes the head step and returns its id when it is a MenuItemID step for a menu item that
     * is present. An empty queue, a different key or a missing item gives 0.
     */
    public long getMenuItemID() {
        long menuItemID = 0;
        if ((macro != null) && (macro.size() != 0)) {
            MacroKVPair macroKVPair = macro.get(0);
            macro.remove(0);
            if (macroKVPair.doesKeyMatch(MacroKVPair.Key_MenuItemID)) {
                menuItemID = Long.parseLong(macroKVPair.value);

                //If Menu Item Does not exist
                if (!GpMenuItem.isMenuItemPresent(menuItemID)) {
                    Log.e(TAG, "Menu Item ID:" + menuItemID + " Does not exist");

                    //Error !!Menu Item does not exist
                    menuItemID = 0L;
                }

            }
        }
        return menuItemID;

    }


    public boolean isMacroActive() {
        return ((macro != null) && (macro.size() > 0));
    }

}
