package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

/**
 * Logic action that waits for a configured duration. The value is stored raw, together with its
 * unit and timer system, and is converted to milliseconds only when the action runs.
 */
public class TimerAction extends BaseAction {
	/**
	 * Identifies the default timer system.
	 */
	public static final int TIMER_SYSTEM_DEFAULT = 1;

	/**
	 * Identifies the experimental timer system.
	 */
	public static final int TIMER_SYSTEM_EXPERIMENTAL = 2;

	/**
	 * Indicates the timer value will be interpreted as milliseconds
	 */
	public static final int MILLISECONDS = 0;

	/**
	 * Indicates the timer value will be interpreted as seconds
	 */
	public static final int SECONDS = 1;

	/**
	 * Indicates the timer value will be interpreted as minutes
	 */
	public static final int MINUTES = 2;

	private static final long serialVersionUID = -6757410736726020433L;

	/**
	 * String identifier to identify this action type.
	 */
	public static final String TYPE = "TIMER_ACTION";

	/**
	 * An entry in the constraints map that dictates the allowance of the action to be
	 * added to an Action Container of a specific type.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		// Action container type ids
		IS_ALLOWED_IN.add( 0 );
		IS_ALLOWED_IN.add( 1 );
		IS_ALLOWED_IN.add( 5 );
		IS_ALLOWED_IN.add( 4 );
	}

	/**
	 * A key in the data structure that holds the time count of the timer.
	 */
	private static final String KEY_TIMER_VALUE = "KEY_TIMER_VALUE";

	/**
	 * A key in the data structure that holds the time type of the timer.
	 */
	private static final String KEY_TIMER_TYPE = "TT";

	/**
	 * A key in the data structure that holds the timer system to use.
	 */
	private static final String KEY_TIMER_SYSTEM = "kTS";

	/**
	 * Initializes a new {@link TimerAction}.
	 */
	public TimerAction() {
		setInfo( "kActionType", TYPE );
		// Initialize the info dictionary.
		setInfo( "kName", "Wait for" );
		setInfo( "kColorIndex", 1 );
		setInfo( "kIsEvent", false );
		setInfo( "kIsEdit", false );
		setInfo( "kIsOnHoldReady", false );
		// Initialize the data dictionary.
		addData( KEY_TIMER_VALUE, 100 );
		// With the value of 100 set above, a new timer waits 100 ms using the default system.
		addData( KEY_TIMER_TYPE, MILLISECONDS );
		addData( KEY_TIMER_SYSTEM, TIMER_SYSTEM_DEFAULT );
	}

	@Override
	public String getDescription(int ui_mode) {
		String result = (String) getInfo("kName");
		// Produces text such as "Wait for [5 seconds] using the default system ", including the
		// trailing space.
		result += " [" + (Integer) getData(KEY_TIMER_VALUE) + " ";

		switch ((Integer) getData(KEY_TIMER_TYPE)) {
		case SECONDS:
			result += "seconds] ";
			break;
		case MINUTES:
			result += "minutes] ";
			break;
		// Unknown units are described as milliseconds, which matches getTimerValueInMs leaving
		// them unscaled.
		case MILLISECONDS:
		default:
			result += "milliseconds] ";
			break;
		}

		switch ((Integer) getData(KEY_TIMER_SYSTEM)) {
		case TIMER_SYSTEM_DEFAULT:
			result += "using the default system ";
			break;
		case TIMER_SYSTEM_EXPERIMENTAL:
			result += "using the experimental system ";
			break;
		// The list preselection shows the default system for unknown ids, but the description
		// flags them instead.
		default:
			result += "unknown system <error> ";
			break;
		}

		return result;
	}

	/**
	 * @return The raw timer value, to be interpreted per its {@link #MILLISECONDS}, {@link #SECONDS} or {@link #MINUTES} configuration.
	 */
	public int getTimerValue() {
		return (Integer) getData( KEY_TIMER_VALUE );
	}

	@Override
	public void doAction() {
		// The stored timer system is not consulted here; only the converted duration is used.
		int total = getTimerValueInMs();
		Tools.waitBlockingFor( total );
	}

	/**
	 * @return The system this timer is using.
	 */
	public int getTimerSystem() {
		return (Integer) getData( KEY_TIMER_SYSTEM );
	}

	@Override
	public HBox getActionLayout( int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom ) {
		ArrayList< IntStringPair > timeOptions = new ArrayList< IntStringPair >();
		timeOptions.add( new IntStringPair( TimerAction.MILLISECONDS, Messages.getString( "Time.milliseconds" ) ) );
		timeOptions.add( new IntStringPair( TimerAction.SECONDS, Messages.getString( "Time.seconds" ) ) );
		timeOptions.add( new IntStringPair( TimerAction.MINUTES, Messages.getString( "Time.minutes" ) ) );
		ArrayList< IntStringPair > systemOptions = new ArrayList< IntStringPair >();
		systemOptions.add( new IntStringPair( TimerAction.TIMER_SYSTEM_DEFAULT, Messages.getString( "TimerAction.system_item_default" ) ) );
		systemOptions.add( new IntStringPair( TimerAction.TIMER_SYSTEM_EXPERIMENTAL, Messages.getString( "TimerAction.system_item_experimental" ) ) );

		InlineActionContainer container = new InlineActionContainer( this );

		container.addLabel( 1, Messages.getString( "TimerAction.label_wait_for" ), true );

		// Display the value of the timer value from {@link TimerAction}.
		container.addSimpleText( 2, ( (Integer) getData( KEY_TIMER_VALUE ) ) + "", ( newValue ) -> {
			// Non-numeric or empty input replaces the stored value with 100 instead of keeping the
			// previous one. Negative numbers parse and are stored as they are.
			int time = 100; // Fallback when the input is not a number.
			try {
				time = Integer.parseInt( (String) newValue );
			} catch ( NumberFormatException e ) { /* do not record the input of the user */ }
			updateData( KEY_TIMER_VALUE, time );
		} );

		// The preselected unit comes from getPairFromId, so an unknown stored unit shows as
		// milliseconds.
		container.addList( 2, IntStringPair.class,
				getPairFromId( (Integer)getData( KEY_TIMER_TYPE ) ), timeOptions, ( newValue ) -> {
					updateData( KEY_TIMER_TYPE, ( (IntStringPair) newValue ).getKey() );
				} );

		container.addLabel( 2, Messages.getString( "TimerAction.label_using_timer_system" ), true );
		container.addList( 3, IntStringPair.class,
				getSystemOptionsPairFromId( (Integer)getData( KEY_TIMER_SYSTEM ) ),
				systemOptions, ( newValue ) -> {
			updateData( KEY_TIMER_SYSTEM, ( (IntStringPair) newValue ).getKey() );
		} );

		return container;
	}

	/**
	 * These keys must stay equal to MILLISECONDS, SECONDS and MINUTES, because the chosen pair's
	 * key is stored directly as the unit.
	 */
	private IntStringPair getPairFromId(int id) {
		switch( id ) {
		case SECONDS:
			return new IntStringPair( 1, Messages.getString( "Time.seconds" ) );
		case MINUTES:
			return new IntStringPair( 2, Messages.getString( "Time.minutes" ) );
		case MILLISECONDS:
		default:
			return new IntStringPair( 0, Messages.getString( "Time.milliseconds" ) );
		}
	}

	/**
	 * These keys must match TIMER_SYSTEM_DEFAULT and TIMER_SYSTEM_EXPERIMENTAL. Unknown ids fall
	 * back to the default item.
	 */
	private IntStringPair getSystemOptionsPairFromId(int id) {
		switch( id ) {
		case TIMER_SYSTEM_EXPERIMENTAL:
			return new IntStringPair( 2, Messages.getString( "TimerAction.system_item_experimental" ) );
		case TIMER_SYSTEM_DEFAULT:
		default:
			return new IntStringPair( 1, Messages.getString( "TimerAction.system_item_default" ) );
		}
	}

	/**
	 * Calculates the timer in milliseconds.
	 * <p>
	 * NOTE: You can choose between setting the timer in
	 * seconds, minutes or milliseconds.
	 * </p>
	 *
	 * @return The timer calculated in milliseconds.
	 */
	public int getTimerValueInMs() {
		int total = (Integer)getData( KEY_TIMER_VALUE );

		// Milliseconds and unknown units pass through unscaled. For example, 5 seconds gives 5000
		// and 2 minutes gives 120000. The int product wraps past 2147483647, which happens above
		// 2147483 seconds or 35791 minutes.
		switch( (Integer) getData( KEY_TIMER_TYPE ) ) {
		case SECONDS:
			total = total * 1000;
			break;
		case MINUTES:
			total = total * 1000 * 60;
			break;
		}

		return total;
	}
}
