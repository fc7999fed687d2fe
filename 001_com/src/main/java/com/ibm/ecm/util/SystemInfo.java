/*
 * Collects the operating system name, architecture and version from Java system properties and, on
 * Linux, a distribution name and release read from the Red Hat and SuSE release files.
 * getSystemInfo creates one shared instance on its first call, and all reading happens then, so
 * later changes to those files are not seen; the getters only return the stored values.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SystemInfo {
    private static SystemInfo systemInfo = null;
        
    private String osName;
    private String osArch;
    private String osVersion;
    private String distroName = null;
    private String distroRelease = null;
    private List<String> redhatRelease = null;
    private List<String> suseRelease = null;
    
    private SystemInfo() {
        initialize();
    }
    
    public static SystemInfo getSystemInfo() {
        if (systemInfo == null) {
            systemInfo = new SystemInfo();
        }
        
        return systemInfo;
    }
    
    private void initialize() {
        osName = System.getProperty("os.name");
        osArch = System.getProperty("os.arch");
        osVersion = System.getProperty("os.version");
        
        redhatRelease = null;
        // Both files are read in turn, and when both have lines the SuSE values replace the Red
        // Hat ones because they are set second. On other systems distroName, distroRelease,
        // redhatRelease and suseRelease stay null.
        if (osName.equalsIgnoreCase("Linux")) {
            redhatRelease = getReleaseInfo("/etc/redhat-release");
            if (redhatRelease.size() >= 1) {
                distroName = "Red Hat";
                distroRelease = findRelease(redhatRelease.get(0));
            }   
            
            suseRelease = getReleaseInfo("/etc/SuSE-release");
            if (suseRelease.size() >= 1) {
                distroName = "SuSE";
                // The loop does not stop at a match, so the last line starting with VERSION
                // decides the release.
                for (String releaseLine : suseRelease) {
                    if (releaseLine.startsWith("VERSION")) {
                        distroRelease = findRelease(releaseLine);
                    }
                }
                
                if (distroRelease == null) {
                    // fall back to the first line
                    distroRelease = findRelease(suseRelease.get(0));
                }
            }
        }        
    }
        
    /** 
     * Returns the first token of the string that starts with 
     * a numeric character
     */
    private String findRelease(String releaseLine) {
        String release = null;
        StringTokenizer st = new StringTokenizer(releaseLine, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            // Picks the first space-separated token that starts with a digit: "Example Linux
            // release 7.9 (Core)" yields "7.9", and a line with no such token gives null.
            if (Character.isDigit(token.charAt(0))) {
                release = token;
                break;
            }
        }
        
        return release;
    }
    
    /**
     * Returns the contents of the specified release information file.
     * 
     * @param filename the file to retrieve.
     * @return the contents of the specified release information file.
     */
    private List<String> getReleaseInfo(String filename) {
        String methodName = "getReleaseInfo";
        
        List<String> releaseInfo = new ArrayList<String>();
        // A missing or unreadable file yields an empty list rather than null, which the size
        // checks in initialize depend on; lines read before a failure are kept, and the error is
        // logged only when debug logging is on.
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String line = br.readLine();
            while (line != null) {
                releaseInfo.add(line);
                line = br.readLine();
            }
            
        } catch (Exception exc) {
            if (Logger.isDebugLogged()) {
                Logger.logError(this, methodName, filename, exc);
            }
        }
        
        return releaseInfo;
    }
    
    public String getOsName() {
        return osName;
    }
    public String getOsArch() {
        return osArch;
    }
    public String getOsVersion() {
        return osVersion;
    }
    public String getDistroName() {
        return distroName;
    }
    public String getDistroRelease() {
        return distroRelease;
    }
    public List<String> getRedhatRelease() {
        return redhatRelease;
    }
    public List<String> getSuseRelease() {
        return suseRelease;
    }
    
    
}
