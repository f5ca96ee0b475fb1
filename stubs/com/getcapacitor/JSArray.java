package com.getcapacitor;

import org.json.JSONArray;

/** Stand-in for Capacitor's JSON array that is handed to the web layer. */
public class JSArray extends JSONArray {}
