/*
 * Lazily builds one shared helper that loads a name map from a bundled XML resource and reads BW
 * and RV version strings through reflection. The constructor looks up the agent and then loads the
 * map. It reads the children of CommonNames first, then the children of each TBW element whose
 * version attribute matches the running BW version, so a version entry replaces a common entry
 * with the same key. unitFlag chooses which resource is read and must be set before the first
 * getInstance call.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.Module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * BTW Agent Component Class Names Obfuscation Helper.
 */
public class BWObfuscationHelper {
    private static BWObfuscationHelper sInstance = null;
    /**
     * Read only by initializeMap, which runs once from the constructor, so a change made after the
     * first getInstance has no effect.
     */
    static boolean unitFlag = false;

    /**
     * getBwVersionClass only ever sets this to true, when it falls back to the container version
     * class.
     */
    private static boolean isContainer = false;

    
    /**
     * 
     * @return the BWObfuscation Helper object.
     */
    public static synchronized BWObfuscationHelper getInstance() {
        // Synchronized, so concurrent first calls create one instance and the resource is parsed
        // once.
        if (sInstance == null) {
            sInstance = new BWObfuscationHelper();
        }
        return sInstance;
    }
    
    /**
     * 
     * @return boolean true - Runs on BWE
     */	
	public static boolean isContainer() {
		return isContainer;
	}

	/**
	 * 
	 * @return boolean true - UnitFlag is true
	 */
	public static boolean isUnitFlag() {
		return unitFlag;
	}

	/**
	 * 
	 * @param isContainer - Set to true if BWE is used
	 */	
	public static void setContainer(boolean isContainer) {
		BWObfuscationHelper.isContainer = isContainer;
	}

	/**
	 * 
	 * @param unitFlag - Set to true if TestClass is used
	 */
	public static void setUnitFlag(boolean unitFlag) {
		BWObfuscationHelper.unitFlag = unitFlag;
	}

	private IAgent fAgent;
    
       
    private HashMap<String, String> obfuscationMap = new HashMap<String, String>();
    private Module sModule = new Module("TibcoBW");
    
        
    private BWObfuscationHelper() {
        try {
			// If no agent is available, the exception is logged at debug level, fAgent stays null,
			// and the map is still loaded.
			fAgent = AgentShim.getAgent();
		}  catch(AgentNotAvailableException e) {

			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
        initializeMap();
    }


	private void forEachVersion(Node item) {
		// getTBWVersion is called again for each TBW element. When it returns null,
		// equalsIgnoreCase(null) is false, so no version entries load; the comparison ignores
		// case.
		if (!(item instanceof Element)
                || (!((Element)item).getAttribute("version").equalsIgnoreCase(getTBWVersion()))) {
             return;
          }

		NodeList newlist = item.getChildNodes();

		for (int j = 0; j < newlist.getLength(); j++) {
			Node newitem = newlist.item(j);
			if (newitem instanceof Element) {

				if (TibcoBWUtils.getLogger().isDebugEnabled()) {
					TibcoBWUtils.getLogger().debug(sModule,
							"Special item key is: " + newitem.getNodeName());
					TibcoBWUtils.getLogger().debug(sModule,
							"Special item value is: " + ((Element) newitem).getAttribute("name"));
				}
					// The key is the child's tag name and the value is its name attribute. A later
					// element with the same tag overwrites the earlier entry.
					obfuscationMap.put(newitem.getNodeName(), ((Element) newitem).getAttribute("name"));
			}
		}
	}


    private Class getBwVersionClass() throws ClassNotFoundException {
        Class bwVersionClass = null;
		try {
            // Passing false loads the class without running its static initializer. The system
            // class loader is used rather than this class's own loader.
            bwVersionClass = Class.forName("com.tibco.pe.PEVersion", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
                // If this second lookup also fails, its ClassNotFoundException goes up to
                // getTBWVersion, which logs it and returns null. isContainer is set only when this
                // lookup succeeds.
                bwVersionClass = Class.forName("com.tibco.bw.container.BWContainerVersion", false,
                            ClassLoader.getSystemClassLoader());
                setContainer(true);
           }
        return bwVersionClass;
    }

    /**
     * 
     * @return Map of the names read from the mapping file
     */
    public Map<String, String> getMap() {
        return obfuscationMap;
    }

    /**
     * 
     * @return tbwVersion
     */
    public String getTBWVersion() {
        String bwVersion = null;

        try {
            Class bwVersionClass = getBwVersionClass();
            Field versionField = bwVersionClass.getField("version");
            // The argument to get is ignored when the field is static. Any failure here, including
            // a value that is not a String, is logged at debug level and gives null.
            bwVersion = (String) versionField.get(bwVersionClass);
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
              TibcoBWUtils.getLogger().debug(sModule, "Tibco BusinessWorks Version is: " + bwVersion);
            }  
        } catch (Exception e) {
            TibcoBWUtils.getLogger().debug(sModule, "Exception while getting BW version");
        }

        return bwVersion;
    }
 
    /**
     * 
     * @return tibrvVersion
     */
    public String getTibRVVersion() {
       
        Class rvVersionClass = null;
        String rvVersion = null;

        try {
            rvVersionClass = Class.forName("com.tibco.tibrv.Tibrv", false, ClassLoader.getSystemClassLoader());
        
            // getDeclaredField together with setAccessible also reaches a non-public field, which
            // getField, used for the BW version, would not.
            Field fVersion = rvVersionClass.getDeclaredField("VERSION_STRING");
            fVersion.setAccessible(true);
            rvVersion = (String) fVersion.get(rvVersionClass);
            
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(sModule, "Tibco Rendezvous Version is: " + rvVersion);
              } 
        } catch (Exception e) {
            TibcoBWUtils.getLogger().debug(sModule, "Exception while getting RV version");
        }
        

        return rvVersion;
    }    
    
    private void initializeMap() {

        InputStream is = null;

        try {
            // The leading slash makes the path resolve from the classpath root, not from this
            // class's package.
            if(!unitFlag){               
				is = getClass().getResourceAsStream("/mapping.xml");
            } else {
				is = getClass().getResourceAsStream("/UnitTestMapping.xml");
            }
            if (is != null) {
                readMappingFileAsStream(is);
            } else {
                TibcoBWUtils.getLogger().debug(sModule, "Mapping file input Stream is null.");
            }
        } catch (Exception e) {
            // Exceptions thrown while loading are logged here. Entries put into the map before the
            // failure stay there.
            TibcoBWUtils.getLogger().debug(sModule, "An Error occured " + e.toString());
        } finally {
            // The stream is closed whether or not parsing succeeded; a failure to close is only
            // logged.
            if (is != null) {
                try {
                    is.close();    
                } catch (IOException e) {
                    TibcoBWUtils.getLogger().verbose(sModule, "An Error occured while closing IO stream " + e.toString());
                }
            }
        }
    }
        

    private void loadCommonNames( Document doc ) {
    	
    	NodeList list = doc.getElementsByTagName("CommonNames");
    	// Only the first CommonNames element is read. If there is none, item(0) is null, the next
    	// line throws, initializeMap catches it, and no version entries are loaded.
    	Node childNode = list.item(0);
    	list = childNode.getChildNodes();
    	for (int i=0; i < list.getLength(); i++) {

			Node item = list.item(i);
			if (item instanceof Element) {
				
				if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(sModule, "Common item key is: " + item.getNodeName());
				TibcoBWUtils.getLogger().debug(sModule, "Common item value is: " + ((Element) item).getAttribute("name"));
				}
				obfuscationMap.put(item.getNodeName(), ((Element) item).getAttribute("name"));
			}
    	}
    }
    
    private void loadSpecifiedNames( Document doc ) {

		// getElementsByTagName searches the whole document, so TBW elements match at any depth.
		NodeList versionList = doc.getElementsByTagName("TBW");
		for (int i = 0; i < versionList.getLength(); i++) {

			Node item = versionList.item(i);
			forEachVersion(item);
    	}
    }

    private Document parseMappingFileAsStream(InputStream is) {
        try {
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities; parsers without these features keep their defaults
        	try {
        		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (ParserConfigurationException ignored) {
        	}
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	// Parse and I/O failures are logged at error level and null is returned, which makes
        	// readMappingFileAsStream load nothing.
        	return builder.parse(is);
        } catch (Exception e) {
            TibcoBWUtils.getLogger().error(sModule, "Exception while reading mapping file. " + e.toString());
        }
        return null;
    }
    
    private void readMappingFileAsStream(InputStream is) {
    	Document doc = parseMappingFileAsStream(is);
    	if (doc != null) {
    		loadCommonNames(doc);
    		loadSpecifiedNames(doc);  	
        }
	}
}
