/*
 * Builds a project property page that shows and edits the SDK settings held by the project's SDK
 * extender: the source directory, three library mode checkboxes, and read-only labels for the
 * build version, the resolved path and the project build variable. createContents loads the
 * extender's values into the widgets and keeps a copy of them. Directory edits and the Apply, OK,
 * Defaults and Cancel actions write back to the extender at once, through
 * performLightweightOkAction or the two restore helpers. After each apply, errorResolver checks
 * the SDK build version against the active CPU's version features and package support and fills
 * two red error labels. On OK, a changed directory whose manifest names a repository leads to an
 * offer to move supported components into that repository, done in a background job.
 */
package com.lorridor.core.kpsdk.preferences;

import com.lorridor.core.Bean;
import com.lorridor.core.CPU;
import com.lorridor.core.IPExProjectExtender;
import com.lorridor.core.PEApi;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.db.IProcessorDBInfo;
import com.lorridor.core.db.IProcessorDBPeripheralInfo;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.core.repositories.IComponentRepositoryCenter;
import com.lorridor.ui.Messages;
import com.lorridor.ui.swt.dialogs.MessageBoxDialog;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;
import com.lorridor.utils.runtime.Rap;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Keeps no preference store: the field editor is never loaded or stored, and all values go to and
 * come from the project's SDK extender.
 */
public class PEProjectOptionsSDK extends PropertyPage {

        
    /**
     * Null when the page's project is not loaded; the cancel, defaults and apply paths check it
     * before touching the extender.
     */
    protected ProjectPE projectPE;
    /**
     * Root composite returned by createContents; performLightweightOkAction lays it out again
     * after labels change, and it is the tree that recursiveSetEnabled enables or disables.
     */
    protected Composite panel;

    /**
     * Holds the SDK directory text: a plain StringFieldEditor under RAP, otherwise a
     * DirectoryFieldEditor created by reflection. Its string value is what
     * performLightweightOkAction writes to the extender.
     */
    StringFieldEditor sdkSourceFilesDirectory;
    Composite dirPanel;                     // sdk source files dir prop
    /**
     * Two-column grid that pairs each caption label with its value label: version, resolved path
     * and build variable.
     */
    Composite projectBuildVariableComposite;         // sdk property
	
	/**
	 * Platform and hal checkboxes exclude each other through libModesCheckboxHandler, and each
	 * gets a LibraryModesListener.
	 */
	Button sdkPlatformLibraryMode;
	Button sdkHalLibraryMode;
	
	/**
	 * Startup mode checkbox; libModesCheckboxHandler never changes its state or enablement, so it
	 * combines freely with the other two.
	 */
	private Button sdkStartupLibraryMode;
	
	
	/**
	 * Group holding the three mode checkboxes; it is laid out again after every exclusion pass.
	 */
	private Group libModesGrp; 

	private Label sdkVersion;
	private Label projectBuildVariable;
	private Label projectBuildVariableValue;
	
	
	/**
	 * Shows the extender's build version; set to empty text when the extender reports none after
	 * an apply.
	 */
	Label sdkBuildVersionValue;
	private Label sdkResolvedPath;
	/**
	 * Shows the SDK directory as an absolute path resolved by the extender, or empty text when it
	 * cannot be resolved.
	 */
	Label sdkResolvedPathValue;
	
    /**
     * Red label for a mismatch between the SDK build version and what the active CPU supports, and
     * for the disabled, no-CPU and invalid-path states.
     */
    private Label errorLabel;
    /**
     * Red label for a CPU package that the selected SDK does not support; only rewritten when a
     * build version and an active CPU both exist.
     */
    private Label errorLabel2;
    
	/**
	 * Value of the active CPU's PEx_SdkSupport script variable; only whether it is null is used.
	 * It stays null when createContents returned early, which makes the cancel, defaults and apply
	 * paths do nothing.
	 */
	String variable = null;
	
	// values loaded from the extender, restored on cancel
	String sdkSourceFilesDirectoryDefault;
	
	
	/**
	 * Build version and resolved path shown when the page was built; the cancel path restores only
	 * the directory and the modes, not these.
	 */
	String sdkBuildVersionValueDefault;
	String sdkResolvedPathValueDefault;
	
	/**
	 * A mode is off until the extender supplies a list.
	 */
	boolean sdkPlatformLibraryModeDefault = false;
	boolean sdkHalLibraryModeDefault 	  = false;
	boolean sdkStartupLibraryModeDefault  = false;
	
	
    String sdkRepoName;
    String parsedRepoName; // repository name taken from the SDK manifest
    
    /**
     * Repository id from the SDK manifest; errorResolver appends it to KSDK_VERSION_ to form a
     * feature key, so it has to be re-read before each errorResolver call.
     */
    private String sdkRepoBuildId = null;
    
	
    /**
     * Keys in the active CPU's integer feature map that errorResolver tests: the major key decides
     * whether version features exist at all, the release-id key whether the per-id key needs
     * checking.
     */
    @NonNull
    public static final String KSDK_VERSION_MAJOR = "KSDK_VERSION_MAJOR";
    @NonNull
    public static final String KSDK_VERSION_MINOR = "KSDK_VERSION_MINOR";
    
    /**
     * Prefix only: the lookup key is this text plus sdkRepoBuildId, so id R1 gives
     * KSDK_VERSION_R1.
     */
    @NonNull
    public static final String KSDK_VERSION_RELEASE_NO_ID = "KSDK_VERSION_";
    
    @NonNull
    public static final String KSDK_VERSION_RELEASE_ID = "KSDK_VERSION_RELEASE_ID";
    
	/**
	 * Mode names stored in the extender's library mode list; createContents tests membership with
	 * equals, so the spelling must match what the extender holds.
	 */
	@NonNull
	private static final String STARTUP_LIB_MODE = "startup"; //$NON-NLS-1$
	@NonNull
	private static final String HAL_LIB_MODE = "hal"; //$NON-NLS-1$
	@NonNull
	private static final String PLATFORM_LIB_MODE = "platform"; //$NON-NLS-1$
	
	/**
	 * Directory value that performDefaults writes to both the field and the extender; it is a
	 * build variable reference rather than a literal path.
	 */
	@NonNull
	public static final String SDK_SOURCE_FILES_DIRECTORY_DEFAULT = "${KSDK_PATH}"; //$NON-NLS-1$

    /**
     * Checks for a loaded project, an active CPU and the SDK support variable, and if any is
     * missing returns a panel holding only a warning label. Otherwise it creates the widgets,
     * fills them from the extender, computes the error text, attaches listeners and finally
     * enables or disables the whole panel by the project's frozen state. Listeners are attached
     * after the values are set, so the initial setStringValue cannot reach
     * performLightweightOkAction.
     */
    @Override
    protected Control createContents(Composite parent) {
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;                   // # of columns
        
        // Second layout for the caption/value grid; zero margin width removes its horizontal
        // inset.
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.numColumns = 2;                   // # of columns
        gridLayout2.marginWidth = 0;
        
        // Shared by the value labels: left and top aligned, grabbing extra horizontal space so
        // long paths get room.
        GridData versionPanelGridLayout =  new GridData(SWT.LEFT, SWT.TOP, true, false);
        
        //<Panel with elements>
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(gridLayout);
        //</Panel with elements>
	  
        IProject project = getElement().getAdapter(IProject.class);
        // Maps the Eclipse project behind this page to its loaded project model; the result is
        // null when that project is not loaded, which is handled just below.
        projectPE = ProjectManager.getDefault().findProjectByEclipseProject(project);
        
        // Page title inserts the Eclipse project name into the message pattern.
        setTitle(MessageFormat.format(KsdkMessages.PEProjectOptionsSDK_Label,project.getName()));
        
        if (projectPE == null) {
            Label label = new Label(panel, SWT.NONE);
            label.setText(Messages.PEProjectOptions_ProjectNotLoaded);
            return panel;
        }
        
        // Without an active CPU there is no script variable to read, so the page stops with a
        // warning.
        CPU activeCpu = projectPE.getActiveCpu();
        if (activeCpu == null) {
            Label label = new Label(panel, SWT.NONE);
            label.setText(KsdkMessages.PEProjectOptionsSDK_NoCPUWarning);
            return panel;
        }
        
        //<getValueOfCPUVariable>
        variable = activeCpu.getScriptVariable("PEx_SdkSupport"); //$NON-NLS-1$
        // A null PEx_SdkSupport value makes the page stop here; variable stays null, which also
        // turns off the action methods.
        if (variable == null) {
            Label label = new Label(panel, SWT.NONE);
            label.setText(KsdkMessages.PEProjectOptionsSDK_NoSDKWarning);
            return panel;
        }
        //</getValueOfCPUVariable>
     
        
        //<Panel with directory element>
        dirPanel =  new Composite(panel, SWT.NONE);
        dirPanel.setLayout(gridLayout); 
        dirPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        //</Panel with directory element>

        
        //Panel with project buildVariable
        projectBuildVariableComposite =  new Composite(panel, SWT.NONE);
        projectBuildVariableComposite.setLayout(gridLayout2);
        projectBuildVariableComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        sdkVersion = new Label(projectBuildVariableComposite, SWT.NONE);
        sdkVersion.setText(KsdkMessages.PEProjectOptionsSDK_Version);
        sdkVersion.setToolTipText(KsdkMessages.PEProjectOptionsSDK_HintSelectedSdkBuildVersion);
        
		sdkBuildVersionValue = new Label(projectBuildVariableComposite, SWT.NONE);
		sdkBuildVersionValue.setLayoutData(versionPanelGridLayout);
		 
        sdkResolvedPath = new Label(projectBuildVariableComposite, SWT.NONE);
        sdkResolvedPath.setText(KsdkMessages.PEProjectOptionsSDK_ResolvedPath);
        sdkResolvedPath.setToolTipText(KsdkMessages.PEProjectOptionsSDK_HintResPath);

        sdkResolvedPathValue = new Label(projectBuildVariableComposite, SWT.NONE);
        sdkResolvedPathValue.setLayoutData(versionPanelGridLayout);
        
        projectBuildVariable = new Label(projectBuildVariableComposite, SWT.NONE);
        projectBuildVariable.setText(KsdkMessages.PEProjectOptionsSDK_ProjectBuildVariable);
        projectBuildVariable.setToolTipText(KsdkMessages.PEProjectOptionsSDK_ProjectBuildVariableHint);
        
        // Text filled later from the extender: the fixed ${PROJECT_KSDK_PATH} reference when it
        // has a CDT string variable, otherwise "not defined".
        projectBuildVariableValue = new Label(projectBuildVariableComposite, SWT.NONE);

        //panel for user settable elements
        
        if (Rap.isActive()) {
        	// Under RAP only the plain text editor is used, so the directory is typed without a
        	// browse button.
        	sdkSourceFilesDirectory = 
        					new StringFieldEditor(
        							KsdkMessages.PEProjectOptionsSDK_SdkDirPathHint,
        							KsdkMessages.PEProjectOptionsSDK_SdkDirPath,
        							dirPanel);
        } else {
            // DirectoryFieldEditor is loaded reflectively, it is not available under RAP
            try {
                Class<?> clazz = Class.forName("org.eclipse.jface.preference.DirectoryFieldEditor");
                // Constructor with (name, label text, parent): the hint message becomes the
                // editor's preference name and the directory message its label.
                Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { String.class, String.class, Composite.class });
                // The cast holds because DirectoryFieldEditor is a StringFieldEditor subclass in
                // JFace.
                sdkSourceFilesDirectory = (StringFieldEditor) constructor.newInstance(
                		KsdkMessages.PEProjectOptionsSDK_SdkDirPathHint,
    					KsdkMessages.PEProjectOptionsSDK_SdkDirPath,
    					dirPanel);
                
            } catch (Exception e) {
                assert false; // should never happen
            }
        }
                
        // With empty strings disallowed the editor reports itself invalid on empty text; the
        // listener below ignores those IS_VALID events.
        sdkSourceFilesDirectory.setEmptyStringAllowed(false);
        // Text and label share the hint as tooltip; these getters take the parent the controls
        // were created on.
        sdkSourceFilesDirectory.getTextControl(dirPanel).setToolTipText(KsdkMessages.PEProjectOptionsSDK_SdkDirPathHint);
        sdkSourceFilesDirectory.getLabelControl(dirPanel).setToolTipText(KsdkMessages.PEProjectOptionsSDK_SdkDirPathHint);
        
        //<Group with library mode checkboxes>
        libModesGrp = new Group(panel, SWT.NONE);
        libModesGrp.setText(KsdkMessages.PEProjectOptionsSDK_LibrayModes);
        libModesGrp.setLayout(gridLayout);
  
        sdkPlatformLibraryMode = new Button(libModesGrp,SWT.CHECK);                 // checkbox 1
        sdkPlatformLibraryMode.setText(KsdkMessages.PEProjectOptionsSDK_PlatformLibraryMode);
        sdkPlatformLibraryMode.setToolTipText(KsdkMessages.PEProjectOptionsSDK_HintPlatformLibraryMode);
        
        sdkHalLibraryMode = new Button(libModesGrp,SWT.CHECK);                   // checkbox 2
        sdkHalLibraryMode.setText(KsdkMessages.PEProjectOptionsSDK_HalLibraryMode);
        sdkHalLibraryMode.setToolTipText(KsdkMessages.PEProjectOptionsSDK_HintHalLibraryMode);
 
        sdkStartupLibraryMode = new Button(libModesGrp,SWT.CHECK);          // checkbox 3
        sdkStartupLibraryMode.setText(KsdkMessages.PEProjectOptionsSDK_StartupLibraryMode);
        sdkStartupLibraryMode.setToolTipText(KsdkMessages.PEProjectOptionsSDK_HintStartupLibraryMode);
       
        // Both error labels start empty; errorResolver fills them, and their red color is set at
        // the end of createContents.
        errorLabel = new Label(panel, SWT.NONE);
        errorLabel.setText(""); //$NON-NLS-1$
  
        errorLabel2 = new Label(panel, SWT.NONE);
        errorLabel2.setText(""); //$NON-NLS-1$

        //<GET extender>    
        IPExProjectExtender iPExProjectExtender = projectPE.getProjectExtender("com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK"); //$NON-NLS-1$
        
        // Looks up the extender by its factory id; anything that is not a PEProjectExtenderSDK
        // leaves the widgets empty and skips errorResolver and the help context.
        if(iPExProjectExtender != null)
        	if (iPExProjectExtender instanceof PEProjectExtenderSDK) {
        		PEProjectExtenderSDK extenderSDK = (PEProjectExtenderSDK)iPExProjectExtender;
        		
        		// Needed by errorResolver below; read again at the manifest step before that call.
        		sdkRepoBuildId = extenderSDK.getManifestSdkRepoId();

        		//<SET VALUES>
        		String cdtVarText = extenderSDK.getCdtStringVariable();
        		
        		// The CDT variable text itself is not shown; only whether it exists picks the
        		// label.
        		if(cdtVarText != null){
        			projectBuildVariableValue.setText("${PROJECT_KSDK_PATH}"); //$NON-NLS-1$
        		}else{
        			projectBuildVariableValue.setText("not defined"); //$NON-NLS-1$
                	
        		}
        		
        		
        		//<Directory>
        		String srcDir = extenderSDK.getSdkSourceFilesDirectory();
        		if(srcDir!=null){
        			// Kept as the value to restore on cancel and compared with the field in
        			// performOk to detect a changed directory. It stays null if the extender has
        			// none, which turns off the repository switch in performOk.
        			sdkSourceFilesDirectoryDefault = srcDir;
        			sdkSourceFilesDirectory.setStringValue(sdkSourceFilesDirectoryDefault);
        		}
        		//</Directory>

        		//<BUILD VERSION>
        		String sdkBuild = extenderSDK.getSdkBuildVersionValue();
        		if(sdkBuild!=null){
        			// Also the value passed to errorResolver; a null build version makes it report
        			// an invalid SDK path.
        			sdkBuildVersionValueDefault = sdkBuild;
        			sdkBuildVersionValue.setText(sdkBuildVersionValueDefault);
        			sdkBuildVersionValue.setLayoutData(versionPanelGridLayout);
        		}
        		//</BUILD VERSION>
        		
        		//<RESOLVED PATH>
        		String absPath = extenderSDK.getSdkSourceFilesDirectoryAbsolutePath();
        		
        		if(absPath!=null){
        			sdkResolvedPathValueDefault = absPath;
        			sdkResolvedPathValue.setText(sdkResolvedPathValueDefault);
        			sdkResolvedPathValue.setLayoutData(versionPanelGridLayout);
        		}
        		//</RESOLVED PATH>
        		
        		
        			//get library mode
        			List<String> libModes = extenderSDK.getSdkLibraryModes();
        			// Each default becomes true only when its mode name is in the list; [hal,
        			// startup] checks hal and startup and leaves platform off. A null list keeps
        			// all three off, as the field defaults say.
        			if(libModes != null){
        					sdkPlatformLibraryModeDefault = libModes.contains(PLATFORM_LIB_MODE);
        					sdkHalLibraryModeDefault = libModes.contains(HAL_LIB_MODE);	
        					sdkStartupLibraryModeDefault = libModes.contains(STARTUP_LIB_MODE);	

        					sdkPlatformLibraryMode.setSelection(sdkPlatformLibraryModeDefault);        		
        					sdkHalLibraryMode.setSelection(sdkHalLibraryModeDefault);
        					sdkStartupLibraryMode.setSelection(sdkStartupLibraryModeDefault);
        			}
        		
        		//<RepoName MANIFEST>
        			sdkRepoBuildId = extenderSDK.getManifestSdkRepoId();
        		//</RepoName MANIFEST>

        		//</SET VALUES>
        			errorResolver(sdkBuild, extenderSDK);
        		
        		// Help context is attached only when the extender exists, and to the parent
        		// composite rather than the panel.
        		setContextHelp(parent);
        	}
        //</GET extender>
        
        sdkHalLibraryMode.addSelectionListener(new LibraryModesListener());
		// Only the two exclusive checkboxes get a listener; a click re-runs the exclusion rule,
		// but no mode reaches the extender until Apply or OK.
		sdkPlatformLibraryMode.addSelectionListener(new LibraryModesListener());
		
		// Every directory edit is pushed to the extender at once through
		// performLightweightOkAction, which is why performCancel has to restore the loaded values.
		sdkSourceFilesDirectory.setPropertyChangeListener(new IPropertyChangeListener(){

            @Override
            public void propertyChange(PropertyChangeEvent event) {
            		
            	// IS_VALID events only report the empty-string check; only value changes trigger
            	// the apply.
            	if (FieldEditor.IS_VALID.equals(event.getProperty())) {
            		return;
                }
            	
            	performLightweightOkAction();
            }
        });
		
		//<MARK OTHER LIB MODE>
			libModesCheckboxHandler();
		//</MARK OTHER LIB MODE>
			
			if("false".equals(projectPE.GeneratedCodeFrozen)){
				// Code counts as not frozen only when GeneratedCodeFrozen equals the string false;
				// any other value, null included, takes the else branch and disables and grays
				// every leaf control.
				recursiveSetEnabled(panel, true);
			}else{
				recursiveSetEnabled(panel, false);
			}
        
        // Set after recursiveSetEnabled so the red color replaces the gray that a disabled panel
        // gives these labels.
        errorLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        errorLabel2.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        
        return panel;
    }

    /**
     * Checkbox listener that re-applies the platform/hal exclusion on each click; default
     * selection does nothing.
     */
    class LibraryModesListener implements SelectionListener{
    
    
		@Override
		public void widgetSelected(SelectionEvent e) {
			libModesCheckboxHandler();
			
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}

		
    }
    
    
    /**
     * Edits are already written to the extender, so cancel writes back the directory and modes
     * captured in createContents before the superclass closes the page. Nothing is restored when
     * the page showed only a warning.
     */
    @Override
    public boolean performCancel() {
        if (projectPE != null && variable != null) {
            IPExProjectExtender iPExProjectExtender = projectPE.getProjectExtender("com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK"); //$NON-NLS-1$
            
            if (iPExProjectExtender instanceof PEProjectExtenderSDK) {
                PEProjectExtenderSDK extenderSDK = (PEProjectExtenderSDK)iPExProjectExtender;
	      	    
	      	    if(extenderSDK != null){
	      	    	originalValuesHandler(extenderSDK);
	      	    }
            }
        }
        return super.performCancel();
    }

    /**
     * Apply runs the same write-through as a directory edit; unlike performOk it never offers a
     * repository switch.
     */
    protected void performApply() {
        performLightweightOkAction();
    }
    
    /**
     * Resets the directory to ${KSDK_PATH} and clears all three modes, in both the widgets and the
     * extender, before the superclass call.
     */
    @Override
	protected void performDefaults() {
		if (projectPE != null && variable != null) {
            IPExProjectExtender iPExProjectExtender = projectPE.getProjectExtender("com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK"); //$NON-NLS-1$
            
            if (iPExProjectExtender instanceof PEProjectExtenderSDK) {
                PEProjectExtenderSDK extenderSDK = (PEProjectExtenderSDK)iPExProjectExtender;
	      	    
	      	    if(extenderSDK != null){
	      	    	defaultValuesHandler(extenderSDK);
	      	    }
            }
        }
		super.performDefaults();
	}
    
    /**
     * Writes the current values first, which also refreshes parsedRepoName from the manifest of
     * the new directory. A switch is handled only if the directory text differs from the value
     * loaded at creation and a repository name was found: a missing repository gives an error box,
     * otherwise switchRepositoryHandler takes over and asks before switching. For example, loaded
     * ${KSDK_PATH}, field now /opt/sdk2 whose manifest names R, and no repository named exactly R:
     * the error box opens.
     */
    @Override
    public boolean performOk() {
        performLightweightOkAction();
        // SDK directory changed: switch to the repository requested by the new SDK, or warn if it is missing
        if ((sdkSourceFilesDirectoryDefault != null && sdkSourceFilesDirectory.getStringValue() != null) && (!sdkSourceFilesDirectoryDefault.equals(sdkSourceFilesDirectory.getStringValue())) && (parsedRepoName != null)) {
			// Availability needs an exact name match, while the switch itself accepts any
			// repository whose name starts with the parsed name.
			if(!isRepositoryAvailablebyName(parsedRepoName)){
				String message = parsedRepoName
						+ " is requested by selected Kinetis SDK, but it is not installed or repository is disabled. " //$NON-NLS-1$
						+ "Processor Expert components might not work properly since selected Kinetis SDK version is not available. " //$NON-NLS-1$
						+ "To install Processor Expert support for " + parsedRepoName + " please refer to Kinetis SDK \"tools\\eclipse_update\"."; //$NON-NLS-1$ //$NON-NLS-2$

				// Error box is parented on the workbench's active shell; super.performOk still
				// runs afterwards, so the page closes as usual.
				MessageBox messageBox = new MessageBox(PlatformUI
						.getWorkbench().getDisplay().getActiveShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage(message);
				messageBox.setText("Repository switch handler"); //$NON-NLS-1$
				messageBox.open();

			}else{
				switchRepositoryHandler(projectPE, parsedRepoName, PlatformUI.getWorkbench().getDisplay().getActiveShell());
			}
			}
        return super.performOk();
    }
    
    
    /**
	 * Check whether a repository with the given name is available.
	 * 
	 * @param name repository name
	 */
	public static boolean isRepositoryAvailablebyName(@Nullable String name){
		
		// Linear scan of every repository in the repository center, stopping at the first exact
		// name match; a null name skips the scan and returns false.
		boolean repoFound = false;
			if(name != null){
			for (IComponentRepository repository : PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().getRepositories()){
				if(repository.getName().equals(name)){
					repoFound = true; break;
				}
			}
		}
		return repoFound;
	}	
	

	/**
	 * Check whether a repository with the given id is available.
	 * 
	 * @param id repository id
	 */
	public static boolean isRepositoryAvailablebyId(@Nullable String id){
		
		// Same scan as the name variant but comparing repository ids; a null id returns false.
		boolean repoFound = false;
			if(id != null){
			for (IComponentRepository repository : PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().getRepositories()){
				if(repository.getId().equals(id)){
					repoFound = true; break;
				}
			}
		}
		return repoFound;
	}
	
    /**
     * Variant that lets the user confirm: messageOverride is false, so a dialog is shown unless
     * the shell is null.
     */
    private static void switchRepositoryHandler(ProjectPE projectPE, String parsedRepoName,final Shell shell) {
    	switchRepositoryHandler(projectPE, parsedRepoName, shell, false);
    }
    
    /** Swith repository for all components of the project
     * @param projectPE Project
     * @param parsedRepoName Name of the new repository
     * @param shell Parent shell
     * @param messageOverride switch without asking the user
     */
    public static void switchRepositoryHandler(ProjectPE projectPE, String parsedRepoName,final Shell shell, boolean messageOverride) {
    	
    	// Beans to move, each mapped to its chosen component reference in the target repository,
    	// filled on the calling thread; the second map is filled only inside the job after the
    	// first two passes.
    	final Map<Bean,IComponentReference> mapOfBeans = new HashMap<Bean, IComponentReference>();
    	final Map<Bean,IComponentReference> mapOfInhrBeans = new HashMap<Bean, IComponentReference>();
    	
        // A null bean list means nothing is switched and no dialog appears.
        ArrayList<Bean> beans = projectPE.getBeans();
        if (beans != null) {
        	for (Bean beanToSwitch : beans) {
	            if (beanToSwitch != null) {
	            	addComponent2SwitchMap(beanToSwitch, mapOfBeans, parsedRepoName);
	            }
            }
            
            //execute full switch
            if((mapOfBeans != null) && (!mapOfBeans.isEmpty()) && (!MessageBoxDialog.isQuietMode())){
            	int messageReturn = SWT.NO;
            	// A null shell cannot host a dialog, so it is treated like messageOverride and
            	// counts as consent.
            	if (messageOverride || shell == null) {
            		messageReturn  = SWT.YES;
            	} else {
            		MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                    messageBox.setMessage("Switch all supported components in project to: " + parsedRepoName + "?"); //$NON-NLS-1$ //$NON-NLS-2$
                    messageBox.setText("Repository switch handler"); //$NON-NLS-1$
                    messageReturn = messageBox.open();
            	}
                
                // Only SWT.YES schedules the job; SWT.NO and any other return value end here.
                switch (messageReturn) {
                    case SWT.NO:
                    break;
                    
                    case SWT.YES:
                    // Switching runs later in a job, after this method returns; it reads the map
                    // built above and the projectPE passed in.
                    Job job = new Job("Switching current repository to: " + parsedRepoName) { //$NON-NLS-1$
                 		
                        @Override
                        protected IStatus run(IProgressMonitor monitor) {

                            for(Map.Entry<Bean, IComponentReference> entry : mapOfBeans.entrySet()){
                            	Bean beanToChange = entry.getKey();
            	     		  
                            	//switch "CPU" first to ensure new compatible family
                            	if(beanToChange instanceof CPU){
                            		IComponentReference selectedCompRef = entry.getValue();
                            		if(beanToChange != null && selectedCompRef != null){
        	     				
                            			projectPE.changeComponentRepository(beanToChange, selectedCompRef,monitor);
                            		}
                            	}
                            }
            	        
                            // Second pass: each non-CPU bean, after the CPU beans have moved.
                            for(Map.Entry<Bean, IComponentReference> entry : mapOfBeans.entrySet()){
                            	Bean beanToChange = entry.getKey();
                            	
                            	if (!(beanToChange instanceof CPU)) {
            	     		   	IComponentReference selectedCompRef = entry.getValue();
            	     		   	if(beanToChange != null && selectedCompRef != null){
        	     					
            	     		   	projectPE.changeComponentRepository(beanToChange, selectedCompRef,monitor);
            	     		   	}
                            	}
                            }
                            // Inherited beans are collected from the bean list as it stands after
                            // the two passes, matched against the same repository name, and
                            // switched last.
                            ArrayList<Bean> beansAfter = projectPE.getBeans();
                            for (Bean beanToSwitch : beansAfter) {
                            	if (beanToSwitch != null) {
	                            	Collection<Bean> inheritedBeans = beanToSwitch.getInheritedBeans();
	                            	for (Bean inheritedBeanToSwitch : inheritedBeans) {
	                            		addComponent2SwitchMap(inheritedBeanToSwitch, mapOfInhrBeans, parsedRepoName);
	                            	}
                            	}
                            }
                            for(Map.Entry<Bean, IComponentReference> entry : mapOfInhrBeans.entrySet()){
                            	IComponentReference selectedCompRef = entry.getValue();
                            	Bean beanToChange = entry.getKey();
                            	if(beanToChange != null && selectedCompRef != null){
        	     					
                            		projectPE.changeComponentRepository(beanToChange, selectedCompRef,monitor);
                            	}
                            }
                            // Returns OK_STATUS no matter how many beans were changed.
                            return Status.OK_STATUS;
                        } // run
        	      
                        // Membership in the named family lets code that waits for or cancels that
                        // family include this job.
                        @Override
                        public boolean belongsTo(Object family) {
                            return "Processor Expert Project Job".equals(family); //$NON-NLS-1$
                        }
                    }; //job
        	      
                    // The project's schedule rule keeps this job from running alongside other jobs
                    // holding a conflicting rule; setUser marks it as user-initiated so its
                    // progress is shown.
                    job.setRule(projectPE.getJobScheduleRule());
                    job.setUser(true);
                    job.setPriority(Job.SHORT);
                    job.schedule();
                    break;
                }
            }
        }	        
    }
    
    /**
	 * Puts the bean into the map with its component reference from the repository
	 * starting with parsedRepoName, if such a reference exists.
	 */
    protected static void addComponent2SwitchMap(@Nullable Bean beanToSwitch, @NonNull Map<Bean, IComponentReference> map, @Nullable String parsedRepoName) {
        // Null inputs and beans without a current repository add nothing. For the rest, candidates
        // are found by the bean's component name, with the last argument 1 for a CPU and 2
        // otherwise.
        if (beanToSwitch != null && parsedRepoName != null) {
        	IComponentRepositoryCenter repositoryCenter = PEApi.getPEApplicationNonNull().getComponentRepositoryCenter();
        	
        	if(beanToSwitch.getComponentRepository() != null){
        		IComponentRepository currentComprepository = beanToSwitch.getComponentRepository();
        		
        		// find all other possible references to component
        		Collection<IComponentReference> compRefs = repositoryCenter.findComponentReferences(
        				"", //$NON-NLS-1$
        				null, 
        				beanToSwitch.getComponentReference().getName(), 
        				null, 
        				(beanToSwitch instanceof CPU) ? 1 : 2);
        		for (IComponentReference compRef : compRefs) {
        			String possibleComponentRepository = compRef.getRepository().getName();
        			// A candidate qualifies when its repository name starts with parsedRepoName,
        			// the bean's current repository is not named exactly parsedRepoName, and the
        			// bean is not unsupported. Qualifying candidates overwrite each other, so the
        			// last in iteration order stays: target R, bean in Q, candidates in Q, R and
        			// R2 gives R and R2 as matches.
        			if (possibleComponentRepository.startsWith(parsedRepoName) && !currentComprepository.getName().equals(parsedRepoName) && !beanToSwitch.isUnsupported()) {
        				map.put(beanToSwitch, compRef);
        			}
        		}
        	}
        }
    }
           
    /**
     * Writes the page state into the extender and refreshes what depends on it: sets the
     * directory, reads back the build version, repository name, resolved path and repository id
     * derived from it, reruns errorResolver, stores the checked modes, and marks the project
     * options updated and the project dirty. Apply, OK and every directory edit share it.
     */
    protected void performLightweightOkAction() {
        if (projectPE != null && variable != null) {
            // Runs before any extender setter, with the formatted undo text as its argument.
            projectPE.doPEoperation(
                    UtilsText.format(KsdkMessages.PEProjectOptionsSDK_UndoProjectOptions));
            
            IPExProjectExtender iPExProjectExtender = projectPE.getProjectExtender("com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK"); //$NON-NLS-1$
            
            if (iPExProjectExtender instanceof PEProjectExtenderSDK) {
                PEProjectExtenderSDK extenderSDK = (PEProjectExtenderSDK)iPExProjectExtender;
	      	    
	      	    if(extenderSDK != null){
					ArrayList<String> tmpLibModes = new ArrayList<String> ();
	      		  //dir
	      		    sdkRepoBuildId = extenderSDK.getManifestSdkRepoId();
	      		    // The directory is set before the build version and paths below are read, so
	      		    // those reflect the new value.
	      		    String srcDir = sdkSourceFilesDirectory.getStringValue();
	      		    if(srcDir != null){
	      		  extenderSDK.setSdkSourceFilesDirectory(srcDir);
	      			
	      		    // Stops here when the checkboxes are disposed, leaving only the directory
	      		    // written; modes, labels, error text and layout are skipped.
	      		    if(sdkPlatformLibraryMode.isDisposed())
	     			return;
	      		    }
	      	
	      	    //get library mode
	        		if(sdkPlatformLibraryMode.getSelection())tmpLibModes.add(PLATFORM_LIB_MODE);
		      		    
	        		// List order is platform, hal, startup; platform and startup checked gives
	        		// [platform, startup].
	        		if(sdkHalLibraryMode.getSelection())tmpLibModes.add(HAL_LIB_MODE);
        
        			if(sdkStartupLibraryMode.getSelection())tmpLibModes.add(STARTUP_LIB_MODE);
	 
        		//<RESOLVE ErrorNotes>
        		  
        		  String sdkBuild = extenderSDK.getSdkBuildVersionValue();
				// parsedRepoName follows the current path: without a build version it is cleared,
				// so performOk offers no switch for an earlier path.
				if (sdkBuild != null) {
					sdkBuildVersionValue.setText(sdkBuild);
					// Repository name for performOk's switch offer comes from the manifest of the
					// directory just written.
					parsedRepoName = extenderSDK.getManifestSdkRepoNameInternal4PEx();
				} else {
					sdkBuildVersionValue.setText(""); //$NON-NLS-1$
					parsedRepoName = null;
				}
        			
				// Empty text replaces the old path when the new directory cannot be resolved.
				String absPath = extenderSDK.getSdkSourceFilesDirectoryAbsolutePath();
				if (absPath != null) {
					sdkResolvedPathValue.setText(absPath);
				} else {
					sdkResolvedPathValue.setText(""); //$NON-NLS-1$
				}
        		// Value labels changed width, so the grid is laid out again to fit them.
        		projectBuildVariableComposite.layout();
		  //</RESOLVE ErrorNotes>
	      	    	
	      		//version for error resolver
	      	    sdkRepoBuildId = extenderSDK.getManifestSdkRepoId();
	      	    errorResolver(sdkBuild, extenderSDK);

	      			
	      	    if(tmpLibModes != null){
	      	    	extenderSDK.setSdkLibraryModes(tmpLibModes);
	      	    }
	      	    // Tells the project its options changed, then marks it dirty.
	      	    projectPE.updatePEOptions();
			    projectPE.setDirty();
	      	    }
            }
            panel.layout();
        }
    }
    
    /**
     * Resets the extender and widgets to defaults, directory ${KSDK_PATH} and an empty mode list,
     * then re-enables both exclusive checkboxes through libModesCheckboxHandler. Labels and error
     * text are left as they were.
     */
    private void defaultValuesHandler(PEProjectExtenderSDK extenderSDK) {
			ArrayList<String> tmpLibModes = new ArrayList<String> ();
	      		  //dir
	    sdkSourceFilesDirectory.setStringValue(SDK_SOURCE_FILES_DIRECTORY_DEFAULT);
	    extenderSDK.setSdkSourceFilesDirectory(SDK_SOURCE_FILES_DIRECTORY_DEFAULT);
	    	      			
        //<Library MODE>
        sdkPlatformLibraryMode.setSelection(false);               
        sdkHalLibraryMode.setSelection(false);        
        sdkStartupLibraryMode.setSelection(false);        
        //</Library MODE>
       
	    if(tmpLibModes != null){
	    	extenderSDK.setSdkLibraryModes(tmpLibModes);
	    }
        
        libModesCheckboxHandler();
		
	}
    
	/**
	 * Writes back the directory and modes captured by createContents; the mode list is rebuilt
	 * from the three saved booleans in platform, hal, startup order.
	 */
	private void originalValuesHandler(@NonNull PEProjectExtenderSDK extenderSDK) {
			ArrayList<String> tmpLibModes = new ArrayList<String> ();
		      		  //dir
			sdkSourceFilesDirectory.setStringValue(sdkSourceFilesDirectoryDefault);
			extenderSDK.setSdkSourceFilesDirectory(sdkSourceFilesDirectoryDefault);
		
		     //<Library MODE>
			if(sdkPlatformLibraryModeDefault )tmpLibModes.add(PLATFORM_LIB_MODE);
			      		    
			if(sdkHalLibraryModeDefault)tmpLibModes.add(HAL_LIB_MODE);
		   	 
			if(sdkStartupLibraryModeDefault)tmpLibModes.add(STARTUP_LIB_MODE);
			       		  
       			//</Library MODE>
				    
				    if(tmpLibModes != null){
				    	extenderSDK.setSdkLibraryModes(tmpLibModes);
				    }
				    
				 libModesCheckboxHandler();
	}
	
	/**
	 * Checking platform clears and disables hal; checking hal disables platform; with neither
	 * checked both are enabled. Trace: platform on gives hal off and disabled with platform
	 * enabled; hal on and platform off gives platform disabled with hal enabled. The startup
	 * checkbox is never touched.
	 */
	protected void libModesCheckboxHandler() // platform and hal modes exclude each other
    {
     if(sdkPlatformLibraryMode.getSelection() && sdkPlatformLibraryMode.getSelection()){
        	       
        	  sdkHalLibraryMode.setSelection(false);
        	  sdkPlatformLibraryMode.setSelection(true);
        }
      
        if(sdkPlatformLibraryMode.getSelection()){
        	   sdkHalLibraryMode.setEnabled(false);
        }else{
        	   sdkHalLibraryMode.setEnabled(true);
        }
        
        if(sdkHalLibraryMode.getSelection()){
        	   sdkPlatformLibraryMode.setEnabled(false);
        }else{
         	  sdkPlatformLibraryMode.setEnabled(true);
        }
       
    libModesGrp.layout();
    }
	
	/**
	 * Checks in order: frozen project, missing build version, missing active CPU, then version
	 * features. With no major-version feature, a per-version file under the CPU's directory
	 * decides; with one but no release-id feature, the key KSDK_VERSION_ plus sdkRepoBuildId
	 * decides; with a release id the label is cleared. Last, the CPU variant is checked against
	 * the SDK's supported packages.
	 */
	private void errorResolver(@Nullable String buildV,@Nullable PEProjectExtenderSDK extender) {
		
		if ("false".equals(projectPE.GeneratedCodeFrozen)){ //$NON-NLS-1$
		if (buildV != null) {
		    CPU activeCpu = projectPE.getActiveCpu();
		    
		    Map<String, Integer> featureMap = null;
		    
		    if (activeCpu != null) {
		        
		    	featureMap = getIntegerFeatures(activeCpu);
		    	if (!featureMap.containsKey(KSDK_VERSION_MAJOR)) {
		    		// no version features => check the SupportedSdkVersions file of the CPU
		    		if (PEApi.getPEApplicationNonNull().fileExists(activeCpu, "CPUs" + File.separatorChar + activeCpu.getType() + File.separatorChar + "SupportedSdkVersions" + File.separatorChar + buildV + File.separatorChar + "sdk_" + buildV + ".xml")) {
		    			errorLabel.setText(""); //$NON-NLS-1$
		    		} else {
		    			errorLabel.setText("This Processor Expert project requires " + PEProjectExtenderSDK.getRepoNameFromCpuVariable(activeCpu) + " but the Kinetis SDK path option refers to " + buildV + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    		}
		    		
		    	}else if(!featureMap.containsKey(KSDK_VERSION_RELEASE_ID)){
		    		// no release id => look for the KSDK_VERSION_<repo build id> feature
		    		if(featureMap.containsKey(KSDK_VERSION_RELEASE_NO_ID + sdkRepoBuildId)){
		    			errorLabel.setText("");
		    		}else{
		    			errorLabel.setText("This Processor Expert project requires " + PEProjectExtenderSDK.getRepoNameFromCpuVariable(activeCpu) + " but the Kinetis SDK path option refers to " + buildV + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    		}
		    		
		    	}else {
		    				errorLabel.setText("");
		    		}
		    
		    
		    // Package name comes from the CPU variant; without it or without an extender,
		    // errorLabel2 keeps its earlier text.
		    String packageName = activeCpu.getCpuVariant();// var. from Cpu
		    
		if (packageName != null && extender!=null) {
			    					
		   boolean isCpuSupported = extender.isProcessorSupportedByPackageName(packageName);
		   
		   
		   
		   if(!isCpuSupported){
			   
			   String message = "";
			   
			   String absPath = extender.getSdkSourceFilesDirectoryAbsolutePath();
			   
			   if(absPath !=null){
				   // Message pattern takes package, build version and path as its three arguments;
				   // with an unresolved path the label is cleared instead.
				   message = MessageFormat.format(KsdkMessages.PEProjectExtender_CfgProblem_CpuErr_Message, packageName , buildV ,absPath );
				  errorLabel2.setText(message);
			   }else{
			   errorLabel2.setText("");
			   }
		   			}else{
		   			errorLabel2.setText("");
		   			}
		}
		    }else{
		        errorLabel.setText("There is no active processor selected in the project");
		    }
		    
		} else {
		    errorLabel.setText("SDK path value is not valid. For more details please see Problems view");
		}
		}else {
		    errorLabel.setText("Processor Expert is disabled. All values in this preference panel are not valid. There is no link to SDK.");
		}
		
		
	}
	
	/**
	 * Walks component reference, processor database info and visible CPU peripheral to its feature
	 * special registers; any null link yields an empty list, so the result is never null.
	 */
	@NonNull
    protected static Collection<String> getStringFeatures(@Nullable IComponentReference activeCpuRef){
		
		if (activeCpuRef != null) {
            IProcessorDBInfo processorDBInfo = activeCpuRef.getProcessorDBInfo();
            if (processorDBInfo != null) {
                final IProcessorDBPeripheralInfo iProcessorDBPeripheralInfo= processorDBInfo.getInfoAboutVisiblePeripheral("CPU");
                   
                if (iProcessorDBPeripheralInfo != null) {
                	final Collection<String> featureMap = iProcessorDBPeripheralInfo.getFeatureSpecialRegisters();
                	if (featureMap != null) {
                		return featureMap;
                     } 
                 } 
             } 
        }
		return CollectionsUtils.emptyList();
	}
	
	/**
	 * Same walk, starting from the CPU's own component reference.
	 */
	@NonNull
    protected static Collection<String> getStringFeatures(@Nullable CPU activeCpu){
		
		if (activeCpu != null) {
            IProcessorDBInfo processorDBInfo = activeCpu.getComponentReference().getProcessorDBInfo();
            if (processorDBInfo != null) {
                final IProcessorDBPeripheralInfo iProcessorDBPeripheralInfo= processorDBInfo.getInfoAboutVisiblePeripheral("CPU");
                   
                if (iProcessorDBPeripheralInfo != null) {
                	final Collection<String> featureMap = iProcessorDBPeripheralInfo.getFeatureSpecialRegisters();
                	if (featureMap != null) {
                		return featureMap;
                     } 
                 } 
             } 
        }
		return CollectionsUtils.emptyList();
	}
	
	/**
	 * Integer version: returns the peripheral's name-to-value feature map, or a new empty HashMap
	 * when any link is null, so callers can call containsKey directly.
	 */
	@NonNull
	protected static Map<String, Integer> getIntegerFeatures(@Nullable IComponentReference activeCpuRef){
	
	if (activeCpuRef != null) {
    IProcessorDBInfo processorDBInfo = activeCpuRef.getProcessorDBInfo();
    if (processorDBInfo != null) {
        final IProcessorDBPeripheralInfo iProcessorDBPeripheralInfo= processorDBInfo.getInfoAboutVisiblePeripheral("CPU");
           
        if (iProcessorDBPeripheralInfo != null) {
        	Map<String,Integer> featureMap = iProcessorDBPeripheralInfo.getIntFeatureSpecialRegisters();
        	
        	if (featureMap != null) {
        		return featureMap;
        		
             } 
         } 
     } 
}
	return new HashMap<String, Integer>();
}

/**
 * Same as above, starting from the CPU's component reference; errorResolver uses this overload.
 */
@NonNull
protected static Map<String, Integer> getIntegerFeatures(@Nullable CPU activeCpu){
	
	if (activeCpu != null) {
    IProcessorDBInfo processorDBInfo = activeCpu.getComponentReference().getProcessorDBInfo();
    if (processorDBInfo != null) {
        final IProcessorDBPeripheralInfo iProcessorDBPeripheralInfo= processorDBInfo.getInfoAboutVisiblePeripheral("CPU");
           
        if (iProcessorDBPeripheralInfo != null) {
        	Map<String,Integer> featureMap = iProcessorDBPeripheralInfo.getIntFeatureSpecialRegisters();
        	
        	if (featureMap != null) {
        		return featureMap;
        		
             } 
         } 
     } 
}
	return new HashMap<String, Integer>();
}
	
    /**
     * Attaches the page's help context id to the given composite; null is ignored.
     */
    protected static void setContextHelp(@Nullable Composite parent) {
        if (parent != null) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(
                    parent,
                    "com.freescale.lorridor.core.pe_project_options_sdk_context");
        }
    }
    
    /**
     * Composites are only recursed into, never enabled or disabled themselves; each leaf control
     * gets the flag, with its foreground reset to the default when enabled and set to system gray
     * when disabled. So panel, libModesGrp and its three checkboxes: the checkboxes change, the
     * two composites keep their own state.
     */
    protected static void recursiveSetEnabled(@Nullable Control ctrl, boolean value) {
        if (ctrl != null) {
        if (ctrl instanceof Composite) {
            Composite comp = (Composite)ctrl;
            for(Control c : comp.getChildren()) {
                if(c != null)
                    recursiveSetEnabled(c, value);
            }
            return;
        }
        ctrl.setEnabled(value);
        if (value) {
            ctrl.setForeground(null);
        } else {
            // disabled text has gray color
            ctrl.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
        }
        }
    }

    
}
