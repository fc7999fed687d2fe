package com.ibm.ecm.serviceability;

public class Statics {
	
	/**
	 * -1 means no level has been set, so callers must handle it before comparing against real
	 * levels.
	 */
	private static int currentLogLevel = -1;
	
	private Statics() {
		
	}

    /**
     * Sets the current log level.
     * 
     * @param logLevel the log level to set
     */
    public static void setCurrentLogLevel( int logLevel ){
    	currentLogLevel = logLevel;
    }

    /**
     * Returns the current log level.
     * 
     * @return logLevel | -1 if no log level has been set yet
     */
    public static int getCurrentLogLevel(){
    	return currentLogLevel;
    }

}
