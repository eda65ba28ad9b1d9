/*
 * Supplies the command list: getCommands returns a new, empty list on each call.
 */
package com.bellenix.config;

import com.bellenix.command.ATCommandOutput;

import java.util.ArrayList;

public class ATConfig {

	
	public static ArrayList<ATCommandOutput> getCommands() {
		
		ArrayList<ATCommandOutput> cmds = new ArrayList<ATCommandOutput>();
	 
		return cmds;
	}
}
