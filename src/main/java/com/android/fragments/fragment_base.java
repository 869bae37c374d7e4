/*
 * Declares the reset, save and restore state calls, plus one static map that every implementer
 * shares for storing state.
 */
package com.android.fragments;

import java.io.Serializable;
import java.util.HashMap;

public interface fragment_base {
    static HashMap<String, Serializable> _bundle = new HashMap<String, Serializable>();

    public void reset_state();
    public void save_state();
    public void restore_state();
}
