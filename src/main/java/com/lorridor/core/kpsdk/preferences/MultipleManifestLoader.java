package com.lorridor.core.kpsdk.preferences;

import com.lorridor.debug.Logging;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class MultipleManifestLoader {
    
    private static @Nullable List<String> problemsLog = null;

    /**
     * Returns array listing manifest files to be used in sdk_dir or null if sdk_dir
     * is null or manifest files are not found.   
     * @param sdk_dir absolute path to (non-null) directory where manifest files with
     * 'manifest.xml' ending are searched for.  
     * @return found manifest files or null
     */
    public static @Nullable File[] findManifestsInDir(@Nullable String sdk_dir) {

        if (null == sdk_dir) return null;
        
        File filesdir = new File(sdk_dir);
        if (!filesdir.exists() || !filesdir.isDirectory()) return null;
        
        File fileList[] = filesdir.listFiles(new FilenameFilter() 
        {
            public boolean accept(File dir, String name) {
                
                // The suffix test is case-sensitive and matches both sdk/ksdk manifests and any
                // other "*manifest.xml" file.
                return name.endsWith("manifest.xml");
            } 
        });
        // An empty directory or a directory with no matching file gives null, not an empty array,
        // so callers need only the null check.
        if (null == fileList || 0 == fileList.length) return null;
        
        return fileList;
    }
    
    /**
     * Called when an error occurs during manifest merging to report whole problem.
     * @param msg Problem description
     * @param manifest_file optional full path of manifest. Not attached if filename is ommited.
     */
    private static void logMergeProblem(@NonNull String msg, @NonNull File manifest_file) {

        if (null != manifest_file) {
            // A message ending with a space gets the path appended directly, e.g. "Failed to parse
            // manifest XML file: " followed by the path. Any other message gets a period if
            // needed, then " Found during merging " and the path.
            if (msg.endsWith(" "))
                msg = msg + manifest_file.getAbsolutePath();
            else {
                if (!msg.endsWith(".")) msg += ".";
                msg = msg + " Found during merging " + manifest_file.getAbsolutePath();
            }
        }
        msg = "#Manifest merge> " + msg;
        
        // When a list has been set through setProblemsLogForJUnitTest, messages are collected
        // there instead of being logged. The field is static, so the list is shared by all calls
        // until it is reset to null.
        if (null != problemsLog)
            problemsLog.add(msg);
        else
            Logging.log(msg);
    }
    
    /**
     * Returns manifest document or null if such document not found or manifest loading failed.
     * Loads and merges main and all sub-manifests if main manifest gives sufficient version of manifests information. 
     * @param sdk_dir directory with manifest files
     * @return Loaded document published out of manifest files.
     */
    static @Nullable Document getManifestDocument(@Nullable String sdk_dir) {
        
        File[] manifest_files_list = findManifestsInDir(sdk_dir);
        if (null == manifest_files_list) return null;
        
        // listFiles gives no defined order, so sdk_manifest.xml is moved to index 0. The
        // KSDK_MANIFEST_NAME pass then picks it before ksdk_manifest.xml when both exist.
        for(int i = 0; i < manifest_files_list.length; i++) {

            if (manifest_files_list[i].getName().equalsIgnoreCase("sdk_manifest.xml")) {
                File aux = manifest_files_list[i];
                manifest_files_list[i] = manifest_files_list[0];
                manifest_files_list[0] = aux;
            }
        }
        
        assert null != sdk_dir; // found by findManifestsInDir
        Document manifestDoc = null;
        File main_manifest = null;
        double formatVersion = 0;

        // Strategies are tried in declaration order and the first accepted file wins. So a named
        // sdk/ksdk manifest beats any other file, and another file with format_version >= 1.2
        // beats one with an older or missing version.
        DefaultManifestSelectionStrategy strategies[] = DefaultManifestSelectionStrategy.values();
        for(DefaultManifestSelectionStrategy strategy: strategies) {
            for(File manifest: manifest_files_list) {
                
                boolean nameMatchesStrategy = false;
                boolean isNameKSDK_XML = manifest.getName().equalsIgnoreCase("ksdk_manifest.xml") ||
                                         manifest.getName().equalsIgnoreCase("sdk_manifest.xml");

                switch (strategy) {
                    case KSDK_MANIFEST_NAME:
                        nameMatchesStrategy = isNameKSDK_XML;
                        break;
                        
                    // VALID_FORMAT_VERSION and ANY_OTHER_VALID_FILE select the same files. They
                    // differ only in the version they accept below.
                    case VALID_FORMAT_VERSION:
                        nameMatchesStrategy = ! isNameKSDK_XML;
                        break;
                        
                    case ANY_OTHER_VALID_FILE:
                        nameMatchesStrategy = ! isNameKSDK_XML;
                        break;
                        
                    default:
                        assert false;
                        break;
                }
                if (!nameMatchesStrategy) continue;
                
                manifestDoc = loadManifestDocument(manifest);
                if (null == manifestDoc) continue;
                
                formatVersion = getManifestFormatVersion(manifestDoc);
                
                boolean acceptFile = false;
                switch (strategy) {
                    case KSDK_MANIFEST_NAME:
                        // Version 0 (attribute missing) is accepted here. Only -1 is rejected: a
                        // root that is not 'manifest' or a version that does not parse.
                        acceptFile = formatVersion >= 0; // any version will do the job
                        break;
                        
                    case VALID_FORMAT_VERSION:
                        acceptFile = formatVersion >= MERGEABLE_MIN_FORMAT_VERSION;
                        break;
                        
                    case ANY_OTHER_VALID_FILE:
                        acceptFile = formatVersion >= 0; // any version will do the job
                        break;
                        
                    default:
                        assert false;
                }
                if (!acceptFile) {
                    
                    // Clearing the document matters: the check after this loop treats a non-null
                    // manifestDoc as an accepted main manifest, so a rejected file left here would
                    // end the strategy search.
                    manifestDoc = null;
                    continue;
                }
                
                main_manifest = manifest;
                break;
            }
            if (null != manifestDoc) break;
        }
        
        // With a single manifest file, nothing is merged and the main document is returned as
        // loaded.
        if (null != manifestDoc && 1 < manifest_files_list.length) {
            
            assert null != main_manifest;
            // The main manifest may come from a strategy that accepts any version. Below 1.2 the
            // other files are not merged, and the main document is returned alone.
            if (formatVersion < MERGEABLE_MIN_FORMAT_VERSION) {
                
                logMergeProblem("Manifest format_version insuficient for loading additional manifests: ", main_manifest);
                return manifestDoc;
            }
            
            for(File manifest: manifest_files_list) {
                
                assert null != manifest;
                // Identity comparison works because main_manifest is one of the File objects in
                // this same array.
                if (manifest == main_manifest) continue;
                
                mergeManifest(manifestDoc, manifest, formatVersion);
            }
        } 
        
        return manifestDoc;
    }
    
    /**
     * Any directory with manifest files is expected.
     * @param path manifest directory path
     * @return Loaded document published out of manifest files.
     */
    @Nullable
    public static Document getManifestDocument4JUnitTest(@Nullable String path) {

        return getManifestDocument(path);
    }
    
    /**
     * Loads a single manifest file.
     * @param manifest_file manifest file
     * @return Loaded document or null.
     */
    @Nullable
    public static Document loadManifestDocument4JUnitTest(@NonNull File manifest_file) {

        return loadManifestDocument(manifest_file);
    }
    
    public static void setProblemsLogForJUnitTest(@Nullable List<String> log) {

        problemsLog = log;
    }
    
    final static void saveDocToDisk(@NonNull Document doc, @NonNull String path) {
       
        File file = new File(path);
        // An existing file is deleted first. If createNewFile still returns false, nothing is
        // written and no error is reported.
        if (file.exists())
            file.delete();
        try {
            if ( file.createNewFile() ) {

                XMLOutputter xmlOutput = new XMLOutputter();
                xmlOutput.setFormat(Format.getPrettyFormat());
                FileWriter wrt = new FileWriter(file);
                try {
                    xmlOutput.output(doc, wrt);
                } finally {
                    wrt.close();
                }
            }
        } catch (IOException e) {
          // I/O failures are only printed, so callers cannot tell whether the file was written.
          e.printStackTrace();
        }

    }
    
    /**
     * The minimum format_version a main manifest needs before other manifests are merged into it.
     * Every merged file must have exactly the same version.
     */
    private final static double MERGEABLE_MIN_FORMAT_VERSION = 1.2;
    
    enum DefaultManifestSelectionStrategy {
        
        KSDK_MANIFEST_NAME,     // ksdk_manifest.xml or sdk_manifest.xml
        VALID_FORMAT_VERSION,   // format_version >= 1.2
        ANY_OTHER_VALID_FILE,
    }

    /**
     * Loads manifest document form manifest file.
     * @param manifest_file path
     * @return Loaded document of null if document not found or manifest file is not in valid format.
     */
    private static @Nullable Document loadManifestDocument(@NonNull File manifest_file) {

        if (!manifest_file.exists()) return null;
        
        Document doc = null;
        SAXBuilder saxBuilder = new SAXBuilder();
        // external entities are not resolved
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            // Parse errors are swallowed and only I/O errors are printed. Either way the caller
            // just sees null.
            doc = saxBuilder.build(manifest_file);
        } catch (JDOMException e) {

            doc = null;
        } catch (IOException e) {

            e.printStackTrace();
            doc = null;
        }
        
        return doc;
    }
    
    /**
     * Returns manifest format_version attribute.
     * @return format version of -1 if manifest root attribute is missing of assigned format is incorrect. Zero if function can't find version identifiedr in tag. 
     */
    private static double getManifestFormatVersion(@NonNull Document doc) {

        Element rootElem;
        try {

            rootElem = doc.getRootElement();
            if (null == rootElem || !"manifest".equals(rootElem.getName()))
                return -1;
            
            // Returns 0 only when the root is 'manifest' and has no format_version. Otherwise the
            // value parses as a double, e.g. "1.2" gives 1.2, or is -1 when it cannot be parsed.
            String version = rootElem.getAttributeValue("format_version");
            if (null == version) return 0;

            return Double.valueOf(version);

        } catch (NumberFormatException e) {
            return -1;
        }
    

    }

    /**
     * Checks if both tags are identical.
     * @param cur_element first tag
     * @param add_element second tag
     * @return null if both tags have same value or error message.
     */
    @Nullable
    private static String diffTagsContent(@Nullable Element cur_element, @Nullable Element add_element) {
        
        // Returns null (no difference) for the same element and also when both are null, so a tag
        // missing from both manifests passes.
        if (cur_element == add_element) return null;
        if (null == cur_element || null == add_element) return "Tag not found";
        
        if (!cur_element.getName().equals(add_element.getName()))
            return "Tag name does not match";
        return diffTagsContent_(cur_element, add_element);
    }

    @Nullable
    private static String diffTagsContent_(@Nullable Element cur_element, @Nullable Element add_element) {
        assert null != cur_element && null != add_element : "Missing elements";
        
        // attributes
        List<Attribute> cur_attrs = cur_element.getAttributes();
        // The copy lets matched attributes be removed while searching, without touching the
        // document. Attribute order does not affect the result.
        List<Attribute> add_attrs = new ArrayList<Attribute>(add_element.getAttributes());
        
        if (cur_attrs.size() != add_attrs.size())
            return "Number of attributes does not match in tag `" + cur_element.getName() + '`';
        
        for (Attribute cur_attr: cur_attrs) {
            
            boolean same_attr_found = false;
            ListIterator<Attribute> addAttrIterator = add_attrs.listIterator();
            while(addAttrIterator.hasNext()) {
                
                Attribute add_attr = addAttrIterator.next();
                if (!cur_attr.getName().equals(add_attr.getName())) continue;
                
                if (!cur_attr.getValue().equals(add_attr.getValue()))   // attributes must have same name (and equal tags are already verified)
                    return "Attribute value does not match: " + cur_element.getName() + '/' + cur_attr.getName() + ':' + cur_attr.getValue() + '<' + '>' + add_attr.getValue();
                
                same_attr_found = true;
                addAttrIterator.remove();
                break;
            }
            
            if (!same_attr_found) 
                return "Attribute not found: " + cur_element.getName() + '/' + cur_attr.getName();
        }
        
        // children subtags
        List<Element> cur_subtags = cur_element.getChildren();
        // Children are matched as an unordered multiset. Each current child consumes one
        // deep-equal child from this copy, so two equal current children need two equal children
        // on the other side.
        List<Element> add_subtags = new ArrayList<Element>(add_element.getChildren());
        
        if (cur_subtags.size() != add_subtags.size())
            return "Number of child attributes does not match in tag: " + cur_element.getName();
        
        for (Element cur_subtag: cur_subtags) {

            boolean same_subtag_found = false;
            ListIterator<Element> addTagIterator = add_subtags.listIterator();
            while (addTagIterator.hasNext()) {
                
                Element add_subtag = addTagIterator.next();
                
                if (null == diffTagsContent(cur_subtag, add_subtag)) {
                    
                    same_subtag_found = true;
                    addTagIterator.remove();
                    break;
                }
            }

            if (!same_subtag_found) 
                return "Child tag not found: " + cur_element.getName() + '/' + cur_subtag.getName();
        }
        
        // tag value
        String cur_text = cur_element.getText();
        String add_text = add_element.getText();
        
        if (!cur_text.equals(add_text))
            return "Tag text value does not match in tag: " + cur_element.getName();
            
        // same tags
        return null;
    }

    /**
     * Some constraints are put on 'components' tag, it takes either no attributes or 'for' and 'id' attributes.
     * @param tag inspected components tag
     * @return Error message if tag is not correct, null if everything is OK.
     */
    @Nullable
    private static String checkComponentsAttributes(@NonNull Element tag) {
        assert tag.getName().equals("components");
        
        List<Attribute> attrs = tag.getAttributes();
        // A components tag with no attributes is allowed. Its 'for' and 'id' are then derived by
        // getComponentsTagAttribute.
        if (0 == attrs.size()) return null;
        
        if (2  != attrs.size())
            return "Either two ('for' and 'id') or no attributes are supported for 'components' tag.";

        // Both positions are checked because attribute order in the tag is not fixed. With exactly
        // two attributes, both tests passing means the set is exactly {for, id}.
        if (!"for".equals(attrs.get(0).getName()) &&
            !"for".equals(attrs.get(1).getName()))
                return "'for' attribute not found in 'components' tag.";

        if (!"id".equals(attrs.get(0).getName()) &&
            !"id".equals(attrs.get(1).getName()))
                return "'id' attribute not found in 'components' tag.";
        
        return null;
    }
    
    /**
     * Retrieves tag attribute.
     * @return Attribute value or null if tag does not have such attribute. 
     */
    @Nullable
    private static String getAttrValue(@NonNull Element tag, @NonNull String attrName) {
        
        Attribute attr = tag.getAttribute(attrName);
        return null == attr? null: attr.getValue();
    }
    
    @NonNull
    private static Set<String> getFullDeviceNames(@NonNull Element root) {
        Set<String> full_name_devices = new HashSet<String>();
        Element devices = root.getChild("devices");
        if (null != devices) {
            List<Element> list = devices.getChildren("device");
            for(Element device: list) {
                assert null != device;
                String full_name = getAttrValue(device, "full_name");
                // Devices without a full_name attribute are skipped rather than reported.
                if (null != full_name)
                    full_name_devices.add(full_name);
            }
        }
        return full_name_devices;
    }
    
    /**
     * Fills and returns 'for' and 'id' attribute tag value if attribute is missing.
     */
    @Nullable
    private static String getComponentsTagAttribute(@NonNull Element tag, @NonNull String attrName) {
        
        assert tag.getName().equals("components");
        assert attrName.equals("id") || attrName.equals("for");
        
        // When the attribute is missing it is derived from the root's ksdk tag. A repository name
        // found this way is written into the tag, so later calls read the attribute directly. The
        // ksdk name or id fallback is returned without being stored.
        Attribute attr = tag.getAttribute(attrName);
        if (null != attr) return attr.getValue();

        // The walk reaches the topmost element however deeply the tag is nested.
        Element root = tag;
        while(null != root.getParentElement()) root = root.getParentElement();

        Element ksdkElem = root.getChild("ksdk");
        if (null == ksdkElem) return "'ksdk' tag not found in manifest";
        
        String sdk_version = getAttrValue(ksdkElem, "version");
        if (null == sdk_version) return "Attribute ksdk/version not found";

        String sdk_name = getAttrValue(ksdkElem, "name");
        if (null == sdk_name) return "Attribute ksdk/name not found";

        String sdk_id = getAttrValue(ksdkElem, "id");
        if (null == sdk_id) return "Attribute ksdk/id not found";

        String repository = PEProjectExtenderSDK.getSdk13RepositoryFromDeviceName(sdk_version, sdk_name, sdk_id, getFullDeviceNames(root), attrName.equals("for"));        
        if (null != repository)
            tag.setAttribute(attrName, repository);
        else
            repository = attrName.equals("for")? sdk_name: sdk_id;

        return repository;
    }
    
    /**
     * Finds sub-tags of the second manifest which are not present in the first one. 
     * @param cur_root first manifest root
     * @param add_root second manifest root
     * @param tagName name of tag
     * @param subTagName name of subtag
     * @param keyAttrName name of attribute identifying subtag
     * @param forMerge Stores list of subtags to be merged into first manifest 
     * @return Error message. If null is retirned list of sub-tags to-be-merged has been filled successfuly.
     */
    @Nullable
    private static String findSubTagsForMerge(@NonNull Element cur_root, @NonNull Element add_root, 
    		@NonNull String tagName, boolean allowAttrs, @NonNull String subTagName, @NonNull String keyAttrName, @Nullable String key2AttrName,  @NonNull Map<Element, Element> forMerge) {

        Element cur_list_elem = cur_root.getChild(tagName);
        Element add_list_elem = add_root.getChild(tagName);
        
        if (null == cur_list_elem) {

            if (null == add_list_elem) {

                assert false; // tag is not expected to be missing in both manifests
                return null;
            }
            // The main document gets an empty list tag when only the added manifest has one. This
            // happens before any check below can fail.
            cur_root.addContent(cur_list_elem = new Element(tagName));
        }
        
        if (null == add_list_elem) return null;   // nothing to merge
        
        if (cur_list_elem.getAttributes().size() > 0 || add_list_elem.getAttributes().size() > 0) {
            
            if (!allowAttrs) return "No attributes supported for tag " + tagName;
            
            assert tagName.equals("components");

            // compulsary attributes must be in both tags and must be identical 
            String error = checkComponentsAttributes(cur_list_elem);
            if (null != error) return error;
            
            error = checkComponentsAttributes(add_list_elem);
            if (null != error) return error;

            // finding out compulsary attributes if they are missing
            String val1 = getComponentsTagAttribute(cur_list_elem, "for");
            String val2 = getComponentsTagAttribute(add_list_elem, "for");

            if (null == val1 || !val1.equals(val2))
                return "Attribute 'for' does not match in tag " + tagName;

            val1 = getComponentsTagAttribute(cur_list_elem, "id");
            val2 = getComponentsTagAttribute(add_list_elem, "id");

            if (null == val1 || !val1.equals(val2))
                return String.format("Attribute '%s' does not match in tag ", "id") + tagName;
        }
        
        // Rejects repeated keys only within the added manifest. For components, name "uart" and
        // type "driver" give the id "uart/driver".
        HashSet<String> idSet = new HashSet<String>();	// Set of id-s in form "value1/value2" created for repeated subtag
        // inspecting whether sub-tags maybe are same in both manifests
        List<Element> add_childTag_list = add_list_elem.getChildren(subTagName);
        if (null == add_childTag_list || 0 == add_childTag_list.size()) {
            
            return null;
        }
        
        // This is a copy, so matched current elements can be removed from it without changing the
        // document.
        List<Element> cur_childTag_list = new ArrayList<Element>(cur_list_elem.getChildren(subTagName));
        
        for (Element add_elem: add_childTag_list) {
            
            Attribute addKeyAttr = add_elem.getAttribute(keyAttrName);
            if (null == addKeyAttr)
                return String.format("Attribute '%s' not found in tag ", keyAttrName) + tagName + '/' + subTagName;
            String addKeyAttrVal = addKeyAttr.getValue(); 
            
            String addKey2AttrVal = null;
            if (null != key2AttrName) {
                
                Attribute addKey2Attr = add_elem.getAttribute(key2AttrName);
                if (null == addKey2Attr)
                    return String.format("Attribute '%s' not found in tag ", key2AttrName) + tagName + '/' + subTagName;
                addKey2AttrVal = addKey2Attr.getValue(); 
            }
            
            String id = addKeyAttrVal + (null == addKey2AttrVal? "": '/' + addKey2AttrVal);
            if (!idSet.add(id))
                return String.format("Tag '%s' identified by '%s' is not unique", tagName + '/' + subTagName, keyAttrName + '=' + id);
            
            boolean same_elem_found = false;
            ListIterator<Element> curElemIterator = cur_childTag_list.listIterator();
            while(curElemIterator.hasNext()) {

                Element cur_elem = curElemIterator.next();
                Attribute cur_keyAttr = cur_elem.getAttribute(keyAttrName);
                if (null == cur_keyAttr)
                    return String.format("Attribute '%s' not found in tag ", keyAttrName) + tagName + '/' + subTagName;
                
                boolean keysMatch = true;
                if (null != key2AttrName) {
                    
                    Attribute curKey2Attr = cur_elem.getAttribute(key2AttrName);
                    if (null == curKey2Attr) 
                        return String.format("Attribute '%s' not found in tag ", key2AttrName) + tagName + '/' + subTagName;
                    
                    assert null != addKey2AttrVal; // set above whenever key2AttrName is given
                    keysMatch = addKey2AttrVal.equals(curKey2Attr.getValue());
                }

                if (cur_keyAttr.getValue().equals(addKeyAttrVal) && keysMatch) {
                    
                    // A subtag with the same key in both manifests must be identical in full. Any
                    // difference aborts the merge of the whole file, not just this subtag.
                    String error = diffTagsContent(cur_elem, add_elem);
                    if (null != error)
                        return String.format("Failed due to different content of tag '%s' with attribute ", subTagName) + keyAttrName + '=' + addKeyAttrVal + ':' + " " + error;
                    
                    same_elem_found = true;
                    curElemIterator.remove();
                    break;
                }
            }

            // The value is the list tag in the main document that the new subtag is appended to
            // later.
            if (!same_elem_found)
                forMerge.put(add_elem, cur_list_elem);
        }
        
        return null;
    }
    
    /**
     * Merges additional manifest to common manifest document.
     * @param manifestDoc place where base manifest document is stored also where additional manifests will be added 
     * @param manifest_file manifest file to be added
     */
    private static void mergeManifest(@NonNull Document manifestDoc, @NonNull File manifest_file, double formatVersion) {
        
        assert formatVersion >= MERGEABLE_MIN_FORMAT_VERSION;
        
        Document doc = loadManifestDocument(manifest_file);
        if (null == doc) {
            
            logMergeProblem("Failed to parse manifest XML file: ", manifest_file);
            return;
        }
        
        double curFormatVersion = getManifestFormatVersion(doc);
        // Versions are compared as parsed doubles, so "1.2" and "1.20" match, but "1.2" and "1.3"
        // do not.
        if (curFormatVersion != formatVersion) {
            
            logMergeProblem("Attribute format_version does not match in ", manifest_file);
            return;
        }
        
        Element curRoot = manifestDoc.getRootElement();
        Element addRoot = doc.getRootElement();
        if (null == curRoot || null == addRoot || !curRoot.getName().equals(addRoot.getName())) {
            
            logMergeProblem("Root element does not match with ", manifest_file);
            return;
        }
        
        Element cur_ksdkElem = curRoot.getChild("ksdk");
        Element add_ksdkElem = addRoot.getChild("ksdk");
        
        // The ksdk and api tags must be identical in both manifests, or absent from both, before
        // any list is merged.
        String diffMsg = diffTagsContent(cur_ksdkElem, add_ksdkElem);
        if (null != diffMsg) {
            
            logMergeProblem("ksdk tags are not same (" + diffMsg + ')', manifest_file);
            return;
        }
        
        Element cur_api_elem = curRoot.getChild("api");
        Element add_api_elem = addRoot.getChild("api");
        
        diffMsg = diffTagsContent(cur_api_elem, add_api_elem);
        if (null != diffMsg) {
            
            logMergeProblem("api tags are not same (" + diffMsg + ')', manifest_file);
            return;
        }

        Map<Element, Element> forMerge = new HashMap<Element, Element>();
        
        // Categories are checked in a fixed order. The first error is logged and stops the merge
        // of this file.
        String err = findSubTagsForMerge(curRoot, addRoot, "compilers", false, "compiler", "name", null, forMerge);
        if (null != err) {
            
            logMergeProblem(err, manifest_file);
            return;
        }

        err = findSubTagsForMerge(curRoot, addRoot, "toolchains", false, "toolchain", "name", null, forMerge);
        if (null != err) {
            
            logMergeProblem(err, manifest_file);
            return;
        }
        
        err = findSubTagsForMerge(curRoot, addRoot, "boards", false, "board", "id", null, forMerge);
        if (null != err) {
            
            logMergeProblem(err, manifest_file);
            return;
        }
        
        err = findSubTagsForMerge(curRoot, addRoot, "devices", false, "device", "full_name", null, forMerge);
        if (null != err) {
            
            logMergeProblem(err, manifest_file);
            return;
        }

        err = findSubTagsForMerge(curRoot, addRoot, "components", true, "component", "name", "type", forMerge);
        if (null != err) {
            
            logMergeProblem(err, manifest_file);
            return;
        }
        
        // All checks for this file are done before anything is added, so a file that fails any
        // category contributes no subtags. Tags created empty by findSubTagsForMerge and
        // 'for'/'id' attributes filled in by getComponentsTagAttribute can still remain. HashMap
        // iteration means added subtags need not keep their order from the source file.
        for(Map.Entry<Element, Element> entry: forMerge.entrySet()) {
            
            List<Element> content = new ArrayList<Element>();
            // The clone is attached, not the element itself, because the original still has a
            // parent in the other document and JDOM refuses to add an element that already has
            // one.
            content.add((Element)entry.getKey().clone());
            entry.getValue().addContent(content);
        }
    }
}
