/*
 * Chooses a data builder from the second segment of an API path, compared without regard to case.
 * getJSONBuilder accepts GetFile, the task-settings and program-file reads, and GetSetupDCOFile.
 * getXMLBuilder accepts SetFile, SaveTaskSettingsFile, SaveSetupDCOFile and ReleaseBatch. For
 * GetFile and SetFile, fileType "dataFile" or "pageFile" picks the builder. A null, empty or "/"
 * path, or an unmatched name or fileType, returns null.
 */
package com.ibm.ecm.datacap.web.util;

public class DataBuilderFactory {
	public static AbstractDataBuilder getJSONBuilder(String api,String fileType){
		AbstractDataBuilder builder = null;
		if(null != api && !api.equals("")&& !api.equals("/")){
			// Strips one leading slash so that "/svc/GetFile" splits into ["svc", "GetFile"], with
			// the operation at index 1.
			if(api.startsWith("/")){
				api = api.substring(1);
			}
			String[] apiArray = api.split("/");
			// A path with no second segment, such as "svc", throws ArrayIndexOutOfBoundsException
			// here. A null fileType throws NullPointerException in the GetFile branch.
			if(0 == apiArray[1].compareToIgnoreCase("GetFile")){
				if(fileType.equals("dataFile")){
					builder = new DatacapPageDataBuilder();
				}else if(fileType.equals("pageFile")){
					builder = new DatacapPageFileBuilder();
				}
			}else if(0 == apiArray[1].compareToIgnoreCase("GetTaskSettingsFile")||0==apiArray[1].compareToIgnoreCase("GetTaskSettingsFileByName")||
					0==apiArray[1].compareToIgnoreCase("GetProgramFile")){
				builder = new DatacapTaskSettingBuilder();
			}	else if(0 == apiArray[1].compareToIgnoreCase("GetSetupDCOFile")){
				builder = new DatacapSetupDCOBuilder();
			}
		}
		return builder;
	}
	
	public static AbstractDataBuilder getXMLBuilder(String api,String fileType){
		AbstractDataBuilder builder = null;
		if(null != api && !api.equals("")&& !api.equals("/")){
			if(api.startsWith("/")){
				api = api.substring(1);
			}
			String[] apiArray = api.split("/");
			if(0 == apiArray[1].compareToIgnoreCase("SetFile")){
				if(fileType.equals("dataFile")){
					builder = new DatacapPageDataBuilder();
				}else if(fileType.equals("pageFile")){
					builder = new DatacapPageFileBuilder();
				}
			}else if(0 == apiArray[1].compareToIgnoreCase("SaveTaskSettingsFile")){
				builder = new DatacapTaskSettingBuilder();
			}else if(0 == apiArray[1].compareToIgnoreCase("SaveSetupDCOFile")){
				builder = new DatacapSetupDCOBuilder();
			}  else if(0 == apiArray[1].compareToIgnoreCase("ReleaseBatch")){
				/**
				 * releaseBatch just need to use the existing pagefile builder.
				 */
				builder = new DatacapPageFileBuilder();
			} 
		}
		return builder;
	}
}
