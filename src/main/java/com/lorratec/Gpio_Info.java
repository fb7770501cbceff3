/*
 * Holds a GPIO id and a high value, both fixed at construction and read through getters.
 */
package com.lorratec;

public class Gpio_Info {
	
	private int id;
	private int high;
	
	public Gpio_Info(int id,int high) {
		this.id=id;
		this.high=high;
	}
	
	public int getID() {
		return id;
	}
	
	public int getHigh() {
		return high;
	}

}
