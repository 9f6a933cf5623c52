package app.integrations.twitter;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Keeps the Twitter sign-in: the application's consumer key and secret, and the user's access token
 * and secret that the settings stored in Pref.
 */
public class TwitterApi {

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private static TwitterFactory factory = null;

	/**
	 * Reads the stored access token of the user and prepares the factory of Twitter clients.
	 * Without a stored token the factory stays null.
	 */
	public static synchronized void Authenticate() {
		String accessToken = Pref.get().getTwitterAccessToken();
		String accessTokenSecret = Pref.get().getTwitterSecret();

		if (accessToken == null || accessToken.trim().isEmpty() || accessTokenSecret == null
				|| accessTokenSecret.trim().isEmpty()) {
			factory = null;
			Logger.get().log("Twitter", "No Twitter account connected.");
			return;
		}

		// ConfigurationBuilder starts from twitter4j's properties (twitter4j.properties, system properties)
		ConfigurationBuilder configuration = new ConfigurationBuilder();
		configuration.setOAuthConsumerKey(CONSUMER_KEY);
		configuration.setOAuthConsumerSecret(CONSUMER_SECRET);
		configuration.setOAuthAccessToken(accessToken.trim());
		configuration.setOAuthAccessTokenSecret(accessTokenSecret.trim());

		factory = new TwitterFactory(configuration.build());
		Logger.get().log("Twitter", "Twitter account connected: " + Pref.get().getTwitterScreenName());
	}

	/**
	 * @return the factory of signed-in Twitter clients, or null while no account is connected
	 */
	public static synchronized TwitterFactory getFactory() {
		return factory;
	}
}
