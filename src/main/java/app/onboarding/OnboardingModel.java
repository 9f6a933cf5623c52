/*
 * Collects the choices made across the onboarding steps and applies them in process: it sets the
 * interface language, writes the starter pages and stores two preferences. The steps write into
 * one shared instance through the setters, and process reads the fields only once, so it should
 * run after every step has recorded its choice. Each selected premade type becomes one page, the
 * first named "(main)", and that type's icon zip is unpacked into the icons folder.
 */
package app.onboarding;

import app.categories.navigation.GoToPageAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.FileUtil;
import app.utils.LanguageUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OnboardingModel {

	/**
	 * Premade page type ids kept in selectedPremadePages. createPage maps each id to an icon zip
	 * and a JSON layout; EMPTY and any unknown id get neither.
	 */
	public static final int PREMADE_PAGE_TYPE_EMPTY = 0;
	public static final int PREMADE_PAGE_TYPE_OBS = 1;
	public static final int PREMADE_PAGE_TYPE_SLOBS = 2;
	public static final int PREMADE_PAGE_TYPE_PHOTOSHOP = 3;
	public static final int PREMADE_PAGE_TYPE_WINDOWS_TOOLS = 4;
	public static final int PREMADE_PAGE_TYPE_XSPLIT = 5;
	public static final int PREMADE_PAGE_TYPE_ASEPRITE = 6;
	/**
	 * Name prefix for starter pages after the first one; the page number is appended, as in "TP
	 * Generate Page 2".
	 */
	private static final String PREFIX_GENERATING_PAGE = "TP Generate Page ";
    
    private String selectedLanguage;
    /**
     * Order matters, because the first entry becomes the main page. Duplicates are allowed.
     */
    private ArrayList<Integer> selectedPremadePages = new ArrayList<>();
    private boolean alwaysConnectObs = false;
    private boolean alwaysCreateBackToMainButtonOnNewPage =  false;
    private int currentStep = 0;
    
	public String getSelectedLanguage() {
		return selectedLanguage;
	}

	public void setSelectedLanguage(String selectedLanguage) {
		this.selectedLanguage = selectedLanguage;
	}

	public ArrayList<Integer> getSelectedPremadePages() {
		return selectedPremadePages;
	}
	
	public void addSelectedPremadePages(Integer pageId) {
		this.selectedPremadePages.add(pageId);
	}
	
	/**
	 * Takes an Integer, so List.remove(Object) removes the first matching id rather than the
	 * element at that index.
	 */
	public void removeSelectedPremadePage(Integer premadePage) {
		this.selectedPremadePages.remove(premadePage);
	}
	
	public void clearSelectedPremadePages() {
		this.selectedPremadePages.clear();
	}
	
	public boolean isAlwaysConnectObs() {
		return alwaysConnectObs;
	}

	public void setAlwaysConnectObs(boolean alwaysConnectObs) {
		this.alwaysConnectObs = alwaysConnectObs;
	}

	public boolean isAlwaysCreateBackToMainButtonOnNewPage() {
		return alwaysCreateBackToMainButtonOnNewPage;
	}

	public void setAlwaysCreateBackToMainButtonOnNewPage(boolean alwaysCreateBackToMainButtonOnNewPage) {
		this.alwaysCreateBackToMainButtonOnNewPage = alwaysCreateBackToMainButtonOnNewPage;
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public void process() {
		// The selected language is parsed twice: its tag form goes to the preferences, and the
		// Locale object becomes the current message locale.
		String langObjectString = LanguageUtil.getLocaleFromString(selectedLanguage).toLanguageTag();
		Messages.currentLocale = LanguageUtil.getLocaleFromString(selectedLanguage);
		Pref.get().setLanguage(langObjectString);
		
		createSelectedPages();
		// Reloads after the pages are written, so the manager sees them.
		PageManager.get().load();
		
		Pref.get().setObsAutoStart(alwaysConnectObs);
		Pref.get().setAutoCreateBackButtons(alwaysCreateBackToMainButtonOnNewPage);
	}
	
	private void createSelectedPages() {
		// With nothing selected, a single blank main page is made from the base template.
		int pageCount = selectedPremadePages.size();
		System.out.println("Creating Starter Pages : " + pageCount);
		if (pageCount == 0) {
			PageManager.get().load();
			PageManager.get().createPage("(main)", new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH));
			return;
		}
		
		// next is the number of the following generated page, or -1 for the last page. With
		// [1,3,4]: i=0 makes "(main)" as type 1 with next 2, i=1 makes "TP Generate Page 2" as
		// type 3 with next 3, and i=2 makes "TP Generate Page 3" as type 4 with next -1.
		for(int i=0; i<selectedPremadePages.size(); i++) {
			int next = -1;
			if (i<selectedPremadePages.size()-1) next = i+2;
			if (i == 0) { // main page
				createPage("(main)", selectedPremadePages.get(i), next);
			}
			else createPage(PREFIX_GENERATING_PAGE + (i+1), selectedPremadePages.get(i), next);
		}
	}
	
	private void createPage(String pageName, Integer pageId, int next) {
		TemplatePage newPage = new TemplatePage();
		String pagePath = File.separator + pageName + ".tml";
		String file = Api.getPagesDir()+pagePath;
		// An existing file is left untouched. The user is told, and nothing else happens for this
		// page, including the icon copy.
		if (new File(file).exists()) {
			MessageUtil.showInfoMessage(Messages.getString("OnboardingModel.title_page_already_exists"), Messages.getString("OnboardingModel.body_page_already_exists"));
			return;
		}
		
		String iconPackrelativePath = "";
		String pageTemplateFile = "";
		switch (pageId) {
			case PREMADE_PAGE_TYPE_OBS:
				iconPackrelativePath = "fp_obs.png"; 
				pageTemplateFile = "fp_obs.json";
				break;
			case PREMADE_PAGE_TYPE_SLOBS:
				iconPackrelativePath = "fp_slobs.png"; 
				pageTemplateFile = "fp_slobs.json";
				break;
			case PREMADE_PAGE_TYPE_PHOTOSHOP:
				iconPackrelativePath = "fp_ps.png"; 
				pageTemplateFile = "fp_photoshop.json";
				break;
			case PREMADE_PAGE_TYPE_WINDOWS_TOOLS:
				iconPackrelativePath = "fp_win.png"; 
				pageTemplateFile = "fp_win.json";
				break;
			case PREMADE_PAGE_TYPE_XSPLIT:
				iconPackrelativePath = "fp_xs.png"; 
				pageTemplateFile = "fp_xsplit.json";
				break;
			case PREMADE_PAGE_TYPE_ASEPRITE:
				iconPackrelativePath = "fp_as.png"; 
				pageTemplateFile = "fp_aseprite.json";
				break;
			default:
				break;
		}
		CopyFilesFromZipToIconFolder(iconPackrelativePath);
		
		// Without a JSON layout the page is created with the true flag. Otherwise it is created
		// with false and then filled from the bundled JSON resource.
		if(pageTemplateFile.isBlank()) {
			newPage.create(pageName, new File(Api.getPagesDir() + File.separator + pageName + ".tml"), true);
		} else {
			newPage.create(pageName, new File(Api.getPagesDir() + File.separator + pageName + ".tml"), false);
			InputStream inputStream = getClass().getResourceAsStream("/resources/" + pageTemplateFile);
			newPage.fromJson(FileUtil.readFromInputStream(inputStream));
		}
		
		// next becomes a page name here, but only the main-page branch below uses it.
		String nextPage = null;
		if(next > -1) {
			nextPage = PREFIX_GENERATING_PAGE + next;
		}
		// Every non-main page gets its button at grid position (3,1) replaced by a black "Go to
		// Main Page" button that jumps to the base template page.
		if(!pageName.contains("(main)")) {
			newPage.getTouchObject(3,1).resetToDefault(3, 1, Api.BASE_TEMPLATE_PATH);
			newPage.getTouchObject(3,1).setBackgroundTransparency(false);
			newPage.getTouchObject(3,1).setBackgroundColor(Color.BLACK);
			newPage.getTouchObject(3,1).setBackgroundEndColor(Color.BLACK);
			newPage.getTouchObject(3,1).setTitle("Go to\nMain\nPage");
			GoToPageAction gotoAction = new GoToPageAction();
			gotoAction.setPage(Api.BASE_TEMPLATE_PATH);
			newPage.getTouchObject(3,1).addAction(gotoAction);
		} else {
			// The main page's (3,1) button is reset. It turns into a black link to page 2 only
			// when more than one page was selected, since next is -1 otherwise.
			newPage.getTouchObject(3,1).resetToDefault(3, 1, Api.BASE_TEMPLATE_PATH);
			if(nextPage != null && !nextPage.isEmpty()) {
				newPage.getTouchObject(3,1).setBackgroundTransparency(false);
				newPage.getTouchObject(3,1).setBackgroundColor(Color.BLACK);
				newPage.getTouchObject(3,1).setBackgroundEndColor(Color.BLACK);
				newPage.getTouchObject(3,1).setTitle("Go to\n" + nextPage);
				
				GoToPageAction gotoAction = new GoToPageAction();
				// The link target is the page file path relative to the pages folder, in the same
				// form createPage uses to build each page's path.
				gotoAction.setPage(File.separator + nextPage + ".tml");
				newPage.getTouchObject(3,1).addAction(gotoAction);
			}
		}
		
		newPage.setTitle(pageName);
		newPage.save();
		
	}
	
	private void CopyFilesFromZipToIconFolder(String iconName) {
		// Looks for the icon zip as a classpath stream first. If none is found, it tries the
		// resource URL as a plain file, and it returns without copying when that file is absent
		// too.
		InputStream input = MainStage.class.getResourceAsStream("/resources/"+iconName);
		if (input == null) {
			java.net.URL iconpackurl = MainStage.class.getResource("/resources/"+iconName);
			File iconpackfile = iconpackurl == null ? null : new File(iconpackurl.getFile());
			if (iconpackfile != null && iconpackfile.exists()) {
				try {
					input = new FileInputStream(iconpackfile);
				} catch (FileNotFoundException e) {}
			} else return;
		} 
		if (input != null) {
			File outputfolder = new File(Api.getIconsDir());
			// Creates the icons folder and any missing parents. Entries are written by name
			// directly under it, overwriting existing files.
			outputfolder.mkdirs();
			byte[] buffer = new byte[1024];
			ZipInputStream zis;
			try {
				zis = new ZipInputStream(input);
				ZipEntry ze = zis.getNextEntry();
				// Copies each entry in 1024-byte chunks until read reports the end of that entry.
				while(ze != null){
					String fileName = ze.getName();
					File newFile = new File(outputfolder + File.separator + fileName);
			        FileOutputStream fos = new FileOutputStream(newFile);             
			        int len;
			        while ((len = zis.read(buffer)) > 0) {
			    		fos.write(buffer, 0, len);
			        }
			        fos.close();   
			        zis.closeEntry();
		    		ze = zis.getNextEntry();
				}
		        zis.closeEntry();
		    	zis.close();
		    	input.close();
			} catch (IOException e) {
				// Any read or write failure stops the unpacking, shows the error and leaves
				// already-written files in place.
				MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix") + e.getMessage());
				e.printStackTrace();
			}
		}
		try {
			input.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Debug dump of the current choices to standard output. Selected pages print as a comma list
	 * with a trailing separator, such as "1, 3, ".
	 */
	public void print() {
		System.out.println("");
		System.out.println("------- Step: " + currentStep + " -----------------------------------");
		System.out.println("");
		System.out.println("Language: " + selectedLanguage);
		String pages = "";
		for (Integer x : selectedPremadePages) pages+=(x+", ");
		System.out.println("Selected Pages: " + pages);
		System.out.println("");
		System.out.println("Always connect OBS: " + alwaysConnectObs);
		System.out.println("Create Back buttons: " + alwaysCreateBackToMainButtonOnNewPage);
		System.out.println("");
	}
}
