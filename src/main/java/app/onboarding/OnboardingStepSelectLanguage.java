/*
 * Builds the first onboarding page: three text labels stacked vertically, then two centred rows of
 * square flag buttons. The first row has four buttons and the second has three, and each button
 * has a caption beneath it saying how much of that language is translated. Each button's click
 * handler writes its language name into the shared OnboardingModel and switches the static
 * Messages.currentLocale to the matching locale. It then moves the "ItemSelectionButtonSelected"
 * style class onto its own button by removing it from the six others. When the page is built, a
 * button starts highlighted if the model's stored language equals its LanguageUtil constant,
 * ignoring case.
 */
package app.onboarding;

import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.LanguageUtil;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Onboarding step showing language selection options.
 */
public class OnboardingStepSelectLanguage extends VBox {

	/**
	 * Kept as fields rather than locals because each click handler reads all seven of them to
	 * clear their highlight. They are read at click time, so every one must be assigned before the
	 * constructor returns, or a click would hit a null reference.
	 */
	private Button btnNl = null;
	private Button btnEn = null;
	private Button btnFr = null;
	private Button btnEs = null;
	private Button btnDe = null;
	private Button btnPt = null;
	private Button btnTr = null;
	
	/**
	 * The model is read to pick the initially highlighted button and is written by every handler.
	 * The wizard is used only by the Dutch handler, which asks it to rerender. Children are added
	 * to this VBox in order, so the order of the add calls below is the on-screen order from top
	 * to bottom.
	 */
	public OnboardingStepSelectLanguage(final OnboardingModel data, final OnboardingWizard parent) {
		
		// Label texts are looked up once, here, so a language picked later on this page does not
		// change them unless the page is built again.
		Label lblWelcome = new Label(Messages.getString("OnboardingStepSelectLanguage.welcome"));
		lblWelcome.getStyleClass().add("WelcomeTitle");
		this.getChildren().add(lblWelcome);
		// The margin is attached to the child through the static VBox.setMargin, and the parent
		// VBox applies it during layout; insets are top, right, bottom, left.
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
		
		Label lblBody = new Label(Messages.getString("OnboardingStepSelectLanguage.welcome_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		this.getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
		
		Label lblSelectLanguage = new Label(Messages.getString("OnboardingStepSelectLanguage.select_language"));
		lblSelectLanguage.setWrapText(true);
		lblSelectLanguage.getStyleClass().add("StandardOnboardingText");
		this.getChildren().add(lblSelectLanguage);
		VBox.setMargin(lblSelectLanguage, new Insets(10, 20, 10, 20));
		
		// Row of per-language columns with 40 pixels between them; each column is a VBox holding
		// the button above its translation caption, 10 pixels apart.
		HBox languageButtonsBox = new HBox(40);
		languageButtonsBox.setAlignment(Pos.CENTER);
		
		/**
		 *  Adding dutch..
		 */
		
		VBox dutchBox = new VBox(10);
		
		// Button text is the language's own name written as a fixed string, not looked up through
		// Messages, so it stays the same whatever the locale.
		this.btnNl = new Button("Nederlands");
		// A 100 by 100 square button; the 56 by 56 flag fits inside it above the text because of
		// ContentDisplay.TOP below.
		JavaFXUtils.setButtonSize(this.btnNl, 100, 100);
		this.btnNl.getStyleClass().add("ItemSelectionButton");
		// The flag image is read from the classpath; each of the seven languages uses the same
		// path pattern with its own two-letter file name.
		ImageView icon = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/NL.png")));
		icon.setFitWidth(56);
		icon.setFitHeight(56);
		this.btnNl.setGraphic(icon);
		this.btnNl.setContentDisplay(ContentDisplay.TOP);
		// The anonymous handler captures the constructor parameters data and parent and reaches
		// the button fields through this instance when clicked.
		this.btnNl.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				data.setSelectedLanguage("Nederlands");
				// The stored name is converted back into a locale, so the new locale is whatever
				// LanguageUtil.getLocaleFromString maps this name to.
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				// Only this handler asks the wizard to rerender; the other six update the model,
				// the locale and the highlight without calling it.
				parent.rerender();
				// Afterwards this button has gained the selected class and the other six have had
				// it removed, whatever the previous selection was.
				btnFr.getStyleClass().remove("ItemSelectionButtonSelected");
				btnNl.getStyleClass().add("ItemSelectionButtonSelected");
				btnEn.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().remove("ItemSelectionButtonSelected");
				btnDe.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		// Initial highlight: with no model or no stored language, no button is highlighted.
		// Otherwise the stored name is compared, ignoring case, with the LanguageUtil constant for
		// this language, and the same check is repeated for each of the other buttons.
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_DUTCH_STRING)) {
				this.btnNl.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		
		dutchBox.getChildren().add(this.btnNl);
		
		// Caption text is the value from Messages.getTranslationPercentage for that locale with "
		// translated" appended, computed once when the page is built.
		Label dutchTranslation = new Label(Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_DUTCH_LOCALE) + " translated");
		dutchTranslation.getStyleClass().add("StandardSubLanguageText");
		dutchBox.getChildren().add(dutchTranslation);
		VBox.setMargin(dutchTranslation, new Insets(0, 0, 0, 17));
		
		/**
		 *  Adding english..
		 */
		
		VBox englishBox = new VBox(10);
		
		this.btnEn = new Button("English");
		JavaFXUtils.setButtonSize(this.btnEn, 100, 100);
		this.btnEn.getStyleClass().add("ItemSelectionButton");
		ImageView iconEn = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/EN.png")));
		iconEn.setFitWidth(56);
		iconEn.setFitHeight(56);
		this.btnEn.setGraphic(iconEn);
		this.btnEn.setContentDisplay(ContentDisplay.TOP);
		this.btnEn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// As in every handler except the Dutch one, only the model and the static locale
				// change here; labels already on screen keep their text.
				data.setSelectedLanguage("English");
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				btnFr.getStyleClass().remove("ItemSelectionButtonSelected");
				btnNl.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEn.getStyleClass().add("ItemSelectionButtonSelected");
				btnDe.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_ENGLISH_STRING)) {
				this.btnEn.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		
		englishBox.getChildren().add(this.btnEn);
		
		// English has a fixed caption instead of a computed percentage, and a left margin of 13
		// instead of 17.
		Label englishTranslation = new Label("100% translated");
		englishTranslation.getStyleClass().add("StandardSubLanguageText");
		englishBox.getChildren().add(englishTranslation);
		VBox.setMargin(englishTranslation, new Insets(0, 0, 0, 13));
		
		/**
		 *  Adding french..
		 */
		
		VBox frenchBox = new VBox(10);
		
		// French and Spanish repeat the Dutch pattern of button, flag, handler, initial highlight
		// check and caption, differing only in names, image path and LanguageUtil constants.
		this.btnFr = new Button("Francais");
		JavaFXUtils.setButtonSize(this.btnFr, 100, 100);
		this.btnFr.getStyleClass().add("ItemSelectionButton");
		ImageView iconFr = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/FR.png")));
		iconFr.setFitWidth(56);
		iconFr.setFitHeight(56);
		this.btnFr.setGraphic(iconFr);
		this.btnFr.setContentDisplay(ContentDisplay.TOP);
		this.btnFr.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				data.setSelectedLanguage("Francais");
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				btnNl.getStyleClass().remove("ItemSelectionButtonSelected");
				btnFr.getStyleClass().add("ItemSelectionButtonSelected");
				btnEn.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().remove("ItemSelectionButtonSelected");
				btnDe.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_FRENCH_STRING)) {
				this.btnFr.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		
		frenchBox.getChildren().add(this.btnFr);
		
		Label frenchTranslation = new Label(Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_FRENCH_LOCALE) + " translated");
		frenchTranslation.getStyleClass().add("StandardSubLanguageText");
		frenchBox.getChildren().add(frenchTranslation);
		VBox.setMargin(frenchTranslation, new Insets(0, 0, 0, 17));
		
		/**
		 *  Adding spanish..
		 */
		
		VBox spanishBox = new VBox(10);
		
		this.btnEs = new Button("Espanol");
		JavaFXUtils.setButtonSize(this.btnEs, 100, 100);
		this.btnEs.getStyleClass().add("ItemSelectionButton");
		ImageView iconEs = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/ES.png")));
		iconEs.setFitWidth(56);
		iconEs.setFitHeight(56);
		this.btnEs.setGraphic(iconEs);
		this.btnEs.setContentDisplay(ContentDisplay.TOP);
		this.btnEs.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				data.setSelectedLanguage("Espanol");
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				btnNl.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().add("ItemSelectionButtonSelected");
				btnEn.getStyleClass().remove("ItemSelectionButtonSelected");
				btnFr.getStyleClass().remove("ItemSelectionButtonSelected");
				btnDe.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_SPANISH_STRING)) {
				this.btnEs.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		
		spanishBox.getChildren().add(this.btnEs);
		
		Label spanishTranslation = new Label(Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_SPANISH_LOCALE) + " translated");
		spanishTranslation.getStyleClass().add("StandardSubLanguageText");
		spanishBox.getChildren().add(spanishTranslation);
		VBox.setMargin(spanishTranslation, new Insets(0, 0, 0, 17));
		
		
		// Columns are added in the order Dutch, English, Spanish, French, which sets their
		// left-to-right order; this differs from the order in which the buttons were created
		// above.
		languageButtonsBox.getChildren().addAll(dutchBox, englishBox, spanishBox, frenchBox);        
		this.getChildren().add(languageButtonsBox);
		// The 50-pixel top margin separates the first row of flags from the text above it.
		VBox.setMargin(languageButtonsBox, new Insets(50, 20, 20, 20));
		
		
		// The second row is laid out like the first and holds German, Portuguese and Turkish, each
		// column appended to the row as soon as it is built.
		HBox languageSecondButtonsBox = new HBox(40);
		languageSecondButtonsBox.setAlignment(Pos.CENTER);
		
		VBox germanBox = new VBox(10);
		
		this.btnDe = new Button("Deutsch");
		JavaFXUtils.setButtonSize(this.btnDe, 100, 100);
		this.btnDe.getStyleClass().add("ItemSelectionButton");
		ImageView iconDe = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/DE.png")));
		iconDe.setFitWidth(56);
		iconDe.setFitHeight(56);
		this.btnDe.setGraphic(iconDe);
		this.btnDe.setContentDisplay(ContentDisplay.TOP);
		this.btnDe.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				data.setSelectedLanguage("Deutsch");
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				btnNl.getStyleClass().remove("ItemSelectionButtonSelected");
				btnDe.getStyleClass().add("ItemSelectionButtonSelected");
				btnEn.getStyleClass().remove("ItemSelectionButtonSelected");
				btnFr.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_GERMAN_STRING)) {
				this.btnDe.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		
		germanBox.getChildren().add(this.btnDe);
		
		Label germanTranslation = new Label(Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_GERMAN_LOCALE) + " translated");
		germanTranslation.getStyleClass().add("StandardSubLanguageText");
		germanBox.getChildren().add(germanTranslation);
		VBox.setMargin(germanTranslation, new Insets(0, 0, 0, 17));
		
		
		languageSecondButtonsBox.getChildren().addAll(germanBox);
		
		VBox portugeseBox = new VBox(10);
		
		// The German, Portuguese and Turkish handlers also clear the highlight from all six other
		// buttons, so the seven handlers together leave only the clicked button highlighted across
		// both rows.
		this.btnPt = new Button("Portuguese");
		JavaFXUtils.setButtonSize(this.btnPt, 100, 100);
		this.btnPt.getStyleClass().add("ItemSelectionButton");
		ImageView iconPt = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/PT.png")));
		iconPt.setFitWidth(56);
		iconPt.setFitHeight(56);
		this.btnPt.setGraphic(iconPt);
		this.btnPt.setContentDisplay(ContentDisplay.TOP);
		this.btnPt.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				data.setSelectedLanguage("Portuguese");
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				btnNl.getStyleClass().remove("ItemSelectionButtonSelected");
				btnDe.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().add("ItemSelectionButtonSelected");
				btnEn.getStyleClass().remove("ItemSelectionButtonSelected");
				btnFr.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_PORTUGESE_STRING)) {
				this.btnPt.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		portugeseBox.getChildren().add(this.btnPt);
		
		Label portugeseTranslation = new Label(Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_PORTUGESE_LOCALE) + " translated");
		portugeseTranslation.getStyleClass().add("StandardSubLanguageText");
		portugeseBox.getChildren().add(portugeseTranslation);
		VBox.setMargin(portugeseTranslation, new Insets(0, 0, 0, 17));
		
		languageSecondButtonsBox.getChildren().addAll(portugeseBox );
		
		
		VBox turkishBox = new VBox(10);
		
		this.btnTr = new Button("Turkish");
		JavaFXUtils.setButtonSize(this.btnTr, 100, 100);
		this.btnTr.getStyleClass().add("ItemSelectionButton");
		ImageView iconTr = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/flags/high/TR.png")));
		iconTr.setFitWidth(56);
		iconTr.setFitHeight(56);
		this.btnTr.setGraphic(iconTr);
		this.btnTr.setContentDisplay(ContentDisplay.TOP);
		this.btnTr.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				data.setSelectedLanguage("Turkish");
				Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
				btnNl.getStyleClass().remove("ItemSelectionButtonSelected");
				btnDe.getStyleClass().remove("ItemSelectionButtonSelected");
				btnTr.getStyleClass().add("ItemSelectionButtonSelected");
				btnEn.getStyleClass().remove("ItemSelectionButtonSelected");
				btnFr.getStyleClass().remove("ItemSelectionButtonSelected");
				btnEs.getStyleClass().remove("ItemSelectionButtonSelected");
				btnPt.getStyleClass().remove("ItemSelectionButtonSelected");
			}
		});
		
		if(data != null && data.getSelectedLanguage() != null) {
			if(data.getSelectedLanguage().equalsIgnoreCase(LanguageUtil.LANGUAGE_TURKISH_STRING)) {
				this.btnTr.getStyleClass().add("ItemSelectionButtonSelected");
			}
		}
		turkishBox.getChildren().add(this.btnTr);
		
		Label turkishTranslation = new Label(Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_TURKISH_LOCALE) + " translated");
		turkishTranslation.getStyleClass().add("StandardSubLanguageText");
		turkishBox.getChildren().add(turkishTranslation);
		VBox.setMargin(turkishTranslation, new Insets(0, 0, 0, 17));
		
		languageSecondButtonsBox.getChildren().addAll(turkishBox );
		
		// Added after the first row, so the second row sits directly beneath it. This VBox was
		// created without spacing, so with a zero margin the only gap between the rows is the
		// first row's 20-pixel bottom margin.
		this.getChildren().add(languageSecondButtonsBox);
		VBox.setMargin(languageSecondButtonsBox, new Insets(0, 0, 0, 0));
		
	}

}
