/*
 * Checks the Windows firewall once on its own thread. Unless the user preference says to skip it,
 * it shows an info message with an image and a help link when the application's executable lacks
 * an enabled inbound rule for the active network profile. needToAllowFirewall records the Java
 * version, location and expected entry in the shared SystemInfo instance, then queries netsh for
 * the active profile and the inbound rules. run reads those stored values into the message, so the
 * check has to finish before the message is built. parseFirewallStates cuts the netsh text into
 * per-rule blocks that FirewallState parses.
 */
package app.os.windows;

import app.core.alert.MessageUtil;
import app.core.logging.Logger;
import app.core.objects.FirewallState;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javafx.scene.image.Image;

public class FirewallCheckThread extends Thread {

	@Override
	public void run() {

		final boolean skipCheck = Pref.get().isSkipFirewallCheck();
		// needToAllowFirewall returns true when the entry is missing or a matching rule is
		// disabled. It returns false when matching rules are enabled or the check threw, so a
		// failed check never shows the message.
		final boolean isFirewallAllowed = !this.needToAllowFirewall();
		Logger.get().log("Firewall Check", "Do we need to show firewall message? " + isFirewallAllowed + "|" + skipCheck);

		if (!isFirewallAllowed && !skipCheck) {
			MessageUtil.showInfoMessageWithImageAndLink("Add Touch Portal to your Firewall!",
					"Touch Portal requires to communicate through your network between your mobile device and your desktop. " +
							"Touch Portal uses Java but it is not added (OR ENABLED) on your Windows firewall. Please add \n\n" +
							SystemInfo.getInstance().getJava_firewall_entry() +
							"\n\n" + "to your windows firewall to allow communication and enable it (You are " +
							"on a " + SystemInfo.getInstance().getNetworkProfile() + " profile so enable that.)"
					, new Image("/resources/firewall_entry.png"),
					"https://www.remote-deck.example/faq.php?faqId=cannot-connect",
					Messages.getString("Firewall.link_text"),
					Messages.getString("Firewall.prefix_link_text"));
			Logger.get().logError("Firewall not set in Windows Firewall. Could not make a connection.");
		}

		Logger.get().log("Firewall Check", "Checking Java version...");

	}

	private boolean needToAllowFirewall() {

		final String javaVersion = System.getProperty("java.version");
		Logger.get().log("Touch Portal is Running on Java version: " + javaVersion);
		SystemInfo.getInstance().setJava_version(javaVersion);

		final String javaPath = System.getProperty("java.home");
		Logger.get().log("Java JRE / SDK location: " + javaPath);
		SystemInfo.getInstance().setJava_location(javaPath);

		final File javaDir = new File(javaPath);
		final String exeLocation = javaDir.getParent();
		// The entry is the executable in the folder above the runtime. With java.home set to
		// C:\App\jre, the parent is C:\App and the entry is C:\App\touchportal.exe.
		final String firewallEntry = exeLocation + File.separator + "touchportal.exe";
		Logger.get().log("Firewall Check", "Firewall Entry: " + firewallEntry);
		SystemInfo.getInstance().setJava_firewall_entry(firewallEntry);

		boolean isPublic = false;
		boolean isPrivate = false;
		try {

			final String cmdProfile = "netsh advfirewall show currentprofile";
			final Process pProf = Runtime.getRuntime().exec(cmdProfile);

			StringBuilder result = new StringBuilder();
			// All output is read before waitFor, so the child process cannot stall on a full
			// output pipe.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(pProf.getInputStream()))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					result.append(inputLine + System.lineSeparator());
				}
				pProf.waitFor();
			}

			// Both profile flags can be set. If both texts appear, the stored profile name ends as
			// Private because that check runs second.
			String output = result.toString().trim().toLowerCase();
			if (output.contains("public profile settings")) {
				isPublic = true;
				Logger.get().log("Firewall Check", "Touch Portal is on a public network profile");
				SystemInfo.getInstance().setNetworkProfile("Public");
			}
			if (output.contains("private profile settings")) {
				isPrivate = true;
				Logger.get().log("Firewall Check", "Touch Portal is on a private network profile");
				SystemInfo.getInstance().setNetworkProfile("Private");
			}

			final String cmd = "netsh advfirewall firewall show rule name=all dir=in verbose";
			final Process p3 = Runtime.getRuntime().exec(cmd);

			result = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p3.getInputStream()))) {
				String inputLine2;
				while ((inputLine2 = in.readLine()) != null) {
					result.append(inputLine2 + System.lineSeparator());
				}
				p3.waitFor();
			}

			output = result.toString().trim().toLowerCase();
			// The rules output was lowercased, so the entry is lowercased too before searching.
			if (output.contains(firewallEntry.toLowerCase())) {
				final ArrayList<FirewallState> rules = this.parseFirewallStates(output, firewallEntry);
				for (final FirewallState firewallState : rules) {
					// Only rules with protocol type 1 whose profile number fits the active profile
					// count. The first disabled one returns true at once, enabled ones only log,
					// and if none is disabled the method falls through to false.
					if (isPublic && firewallState.getProfile() == 2 && firewallState.getProtocolType() == 1) {
						if (!firewallState.isEnabled()) {
							Logger.get().logError("Firewall Check", "Firewall entry found but is disabled, possibly no connection for Touch Portal");
							return true;
						}
						Logger.get().log("Firewall Check", "Firewall entry found and is enabled! (Public profile)");
					}

					if (isPrivate && firewallState.getProfile() == 1 && firewallState.getProtocolType() == 1) {
						if (!firewallState.isEnabled()) {
							Logger.get().logError("Firewall Check", "Firewall entry found but is disabled, possibly no connection for Touch Portal");
							return true;
						}
						Logger.get().log("Firewall Check", "Firewall entry found and is enabled! (Private profile)");
					}

				}
			} else {
				Logger.get().log("Firewall Check", "Firewall entry wasnot found...");
				return true;
			}

		} catch (final Exception e1) {
			// Any exception, including a failed netsh launch or a parse error, ends the check here
			// with false.
			Logger.get().logError("Firewall Check", "Firewall Entry failed...");
			return false;
		}
		return false;
	}

	private ArrayList<FirewallState> parseFirewallStates(final String output, final String entry) {
		final ArrayList<FirewallState> resultList = new ArrayList<FirewallState>();

		int entryLocation = output.indexOf(entry.toLowerCase());
		while (entryLocation > -1) {
			// Each block starts at the last dash before the entry and spans at most 1100
			// characters, with Math.min keeping the end inside the output. If no dash precedes the
			// entry, locationStart is -1 and substring throws, which the caller's catch turns into
			// false.
			final int locationStart = output.lastIndexOf("-", entryLocation);
			final String sub = output.substring(locationStart, Math.min(locationStart + 1100, output.length()));

			final FirewallState newFirewallState = FirewallState.parse(sub);
			resultList.add(newFirewallState);

			// The search resumes past the current match, so each occurrence of the entry yields
			// one FirewallState. The loop ends when indexOf returns -1.
			entryLocation = output.indexOf(entry.toLowerCase(), entryLocation + entry.length());
		}
		return resultList;
	}
}
