/*
 * Holds one public name string and has no behavior.
 */
package com.syvavo.livewallpaper.sound_engine;

public class Separator {
	public String name;
	
	public Separator(String name) {
		this.name = name;
	}
}
