/*
 * Process-wide singleton that maps string keys to header strings; getInstance creates it once
 * under the class lock, setCodeList overwrites, getCodeList returns null for unknown keys, and
 * load empties the map.
 */
package com.norrotia.xml.servlet;

import java.util.HashMap;

public class OmmManager {
	private static OmmManager instance = null;

	private HashMap<String,String> ommList = new HashMap<String,String>();

	public void setCodeList(String key,String header) {
		this.ommList.put(key, header);
	}

	public String getCodeList(String key) {
		if (this.ommList.containsKey(key)) {
			return this.ommList.get(key);
		}
		return null;
	}

	private OmmManager() {
		if (instance == null)
			this.load();
	}

	public void load() {
		this.ommList = new HashMap<String,String>();
	}

	public static synchronized OmmManager getInstance() {
		if (OmmManager.instance == null) {
			OmmManager.instance = new OmmManager();
		}
		return OmmManager.instance;
	}
}
