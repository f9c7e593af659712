package com.soltadex.autographer.gui;

/**
 * Shared error text, package-private so only com.soltadex.autographer.gui uses it.
 */
public final class ErrorMsg {

    static final String INTERNAL = "Internal Android failure.";
    
}
