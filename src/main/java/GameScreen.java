/*
 * Holds the game's texts in one of two languages, chosen once in the constructor: French when the
 * language code's first two letters are "fr", English for any other code. The help page is kept as
 * unwrapped paragraphs. Until layout() runs, lines is that same paragraph array; layout() then
 * replaces it with lines wrapped to a font and a width. A paragraph's leading %C% marker is
 * carried onto every wrapped line made from it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The texts of the game in the chosen language: the command labels, the title screen lines and
 * the help page, which layout() wraps to the screen width.
 */
public class GameScreen {

	String exitText, backText, pauseText, resumeText, helpText, quitText;
	String loadingText, menuText, soundText, blinkText;

	// the help page as wrapped lines; a line starting with %C% is centred
	String[] lines;

	private final String language;
	private final String[] helpParagraphs;

	public GameScreen(String language) {
		// Only the first two characters are compared, so "fr-FR" becomes "fr" and picks French; a
		// code of two characters or fewer is kept whole.
		this.language = language.length() > 2 ? language.substring(0, 2) : language;

		if (isLanguage("fr")) {
			exitText = "Sortir";
			backText = "Retour";
			pauseText = "Pause";
			resumeText = "Reprendre";
			helpText = "Aide";
			quitText = "Quitter";
			loadingText = "Chargement...";
			menuText = "Menu : touches de fonction";
			soundText = "Son : touche *";
			blinkText = "Appuyez sur FEU";
			helpParagraphs = new String[] {
				"%C%AIDE",
				"",
				"Guidez votre glouton dans le labyrinthe et mangez toutes les pastilles pour passer au niveau suivant.",
				"",
				"Dirigez-le avec les fleches ou les touches 2, 4, 6 et 8. Il garde la derniere direction choisie.",
				"",
				"Quatre fantomes vous pourchassent. Un seul contact vous coute une vie.",
				"",
				"Les grosses pastilles rendent les fantomes bleus pour un court moment : mangez-les alors pour des points en plus.",
				"",
				"Un fruit apparait deux fois par niveau sous la maison des fantomes. Attrapez-le avant qu'il ne disparaisse.",
				"",
				"Le tunnel sur les cotes ralentit les fantomes.",
				"",
				"La touche * coupe ou remet le son. La commande Pause arrete la partie.",
				"",
				"%C%Bonne chance !",
			};
		} else {
			exitText = "Exit";
			backText = "Back";
			pauseText = "Pause";
			resumeText = "Resume";
			helpText = "Help";
			quitText = "Quit";
			loadingText = "Loading...";
			menuText = "Menu: soft keys";
			soundText = "Sound: key *";
			blinkText = "Press FIRE";
			helpParagraphs = new String[] {
				"%C%HELP",
				"",
				"Steer your muncher through the maze and eat every dot to reach the next level.",
				"",
				"Use the arrow keys or the keys 2, 4, 6 and 8. It keeps going the last way you chose.",
				"",
				"Four ghosts hunt you down. A single touch costs you a life.",
				"",
				"The big dots turn the ghosts blue for a short time: eat them then for extra points.",
				"",
				"A bonus item shows up twice a level below the ghosts' house. Catch it before it goes.",
				"",
				"The side tunnel slows the ghosts down.",
				"",
				"The * key turns the sound off and on. The Pause command stops the game.",
				"",
				"%C%Good luck!",
			};
		}
		// Gives lines the unwrapped paragraphs until layout() builds the wrapped copy.
		lines = helpParagraphs;
	}

	public boolean isLanguage(String code) {
		return language.equals(code);
	}

	// wraps the help text into lines no wider than width
	public void layout(Font font, int width) {
		Vector out = new Vector();
		for (int i = 0; i < helpParagraphs.length; ++i) {
			String text = helpParagraphs[i];
			// The marker is removed before measuring so it adds nothing to the width, and it is
			// put back on each line written out.
			String prefix = text.startsWith("%C%") ? "%C%" : "";
			text = text.substring(prefix.length());
			String line = "";
			int start = 0;
			// The <= lets the text after the last space count as a word. An empty paragraph gives
			// one empty word, so a blank line is still added.
			while (start <= text.length()) {
				int end = text.indexOf(' ', start);
				if (end < 0) {
					end = text.length();
				}
				String word = text.substring(start, end);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word only starts a new line if the current line already holds something, so a
				// single word wider than width stays whole on its own line.
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					out.addElement(prefix + line);
					line = word;
				} else {
					line = joined;
				}
				start = end + 1;
			}
			out.addElement(prefix + line);
		}
		lines = new String[out.size()];
		out.copyInto(lines);
	}
}
