/*
 * Holds every user-facing string as static arrays: event names and their units, countdown words,
 * soft key and menu labels, option labels, credits and the help pages. Most entries are fixed
 * literals. The first credits line is built during class initialisation from the MIDlet's version
 * property, so this class must not load until the GameMIDlet constructor has stored its instance.
 */
package unnamed;

import com.talvitra.athletics.GameMIDlet;

public final class TextResources {
    /**
     * Indexed by event number in step with unitLabels; both hold eight entries and must keep the
     * same order.
     */
    public static final String[] eventNames = {
            "100m",
            "Disc Throwing",
            "Long Jump",
            "High Jump",
            "Shot Put",
            "110m Hurdles",
            "Skeet Shooting",
            "Triple Jump"
    };

    /**
     * Not final, unlike eventNames. Entry 6, for skeet shooting, is the only one with a leading
     * space, because it is a word rather than a unit symbol.
     */
    public static String[] unitLabels = {"s","m","m","m","m","s"," Points","m"};

    /**
     * The three race-start calls, in countdown order.
     */
    public static final String[] countdownWords = {"On your marks", "Get set", "Go!"};


    /**
     * Eight labels looked up by index, so inserting an entry shifts every later label.
     */
    public static final String[] softKeyLabels = {"Select", "OK", "Back", "Quit",
            "Pause", "Yes", "Help", "No" };

    /**
     * RESUME sits at index 0, ahead of START. The help text says resume appears only after a game
     * has been started.
     */
    public static final String[] menuItems = {"RESUME", "START",
            "OPTIONS", "HELP", "ABOUT", "HIGH SCORES"};

    /**
     * Each label ends in a space so an onOffLabels entry can follow it directly.
     */
    public static final String[] optionLabels = {"SOUND ", "VIBRATE "};
    /**
     * OFF is at 0 and ON at 1, matching the 0/1 values of GameCanvas.soundOn and vibrateOn, which
     * start at 1 and are tested against zero.
     */
    public static final String[] onOffLabels = {"OFF","ON"};

    /**
     * Evaluated once at class initialisation, so getInstance() must already return the MIDlet or
     * this line throws. If the MIDlet-Version attribute is missing, getAppProperty returns null,
     * which concatenates as the text null. Empty strings act as blank spacer lines.
     */
    public static final String[] creditsMessage = {
            "Northwind Athletics v"+GameMIDlet.getInstance().getAppProperty("MIDlet-Version"),
            "",
            "Programmed by",
            "Alan Porter",
            "Tom Hollis",
            "",
            "Graphics",
            "Nina Castell",
            "Paula Green",
            "",
            "Produced by",
            "Tom Hollis",
            "",
            "Developed by",
            "Northwind Studio",
            "",
            "Copyright (c) 2004-7",
            "Northwind Studio",
            "All Rights Reserved",
            "www.northwind.example",
            ""
    };

    public static final String[] helpTitles = {"How to play", "Events", "Controls"};

    /**
     * Declared with no value and not final, so it stays null until something assigns it.
     */
    public static String[] helpPages;

    /**
     * Each entry is one screen line, wrapped by hand to about 20 characters. Empty strings give
     * blank lines and padding at the top and bottom.
     */
    public static final String[] howToPlayText = {
            "",
            "",
            "HOW TO PLAY",
            "",
            "RESUME: This option",
            "is displayed if you",
            "have previously",
            "started a game.",
            "Selecting resume",
            "restores your event",
            "scores and status",
            "and allows you to",
            "continue a previous",
            "game session.",
            "",
            "START: Select start",
            "to choose an event",
            "to play.",
            "",
            "INSTRUCTIONS:",
            "Displays information",
            "about the game,",
            "the events, and",
            "the control method.",
            "",
            "CREDITS: Lists",
            "developer credits.",
            "",
            "HIGH SCORES: Lists",
            "season best scores",
            "per event.",
            "",
            "Each event uses one",
            "or two buttons to",
            "control your athlete.",
            "See the EVENTS",
            "instructions for",
            "more details.",
            ""
    };

    /**
     * Lists the keypad digits that eventsText refers to, such as 5 for jump or throw and 6 for
     * right.
     */
    public static final String[] controlsText = {
            "",
            "CONTROLS",
            "",
            "2 = UP",
            "4 = DOWN",
            "6 = RIGHT",
            "8 = LEFT",
            "5 = JUMP/THROW",
            "Left Soft Key = PAUSE",
            "",
            "The Directional Pad",
            "can also be used if",
            "available.",
            ""
    };

	/**
	 * A flat list of display lines that covers all eight events in its own order rather than the
	 * eventNames order, so it is not indexed by event number. A few lines use Unicode escapes for
	 * curly quotes and an en dash, unlike the plain apostrophes elsewhere, so they depend on the
	 * device font having those characters.
	 */
	public static final String[] eventsText = {
            "",
            "EVENTS",
            "",
            "100M: Beat the other",
            "runner for the fastest",
            "time. On 'Go', press '6'",
            "or 'right' to set your",
            "speed on the speed bar.",
            "As you run your speed",
            "will decrease, so boost",
            "your speed as needed.",
            "",
            "Moving before 'Go'",
            "incurs a 'fault' & the",
            "race will be restarted.",
            "",
            "110M HURDLES: Beat",
            "the other runner for the",
            "fastest time. On 'Go',",
            "press '6' or \u2018right\u2019 to set",
            "your speed on the speed",
            "bar. As you run your",
            "speed will decrease,",
            "so boost your speed as",
            "needed.",
            "",
            "Press '5' to jump a",
            "hurdle \u2013 hitting one will",
            "slow you down.",
            "Moving before 'Go'",
            "incurs a 'fault' & the",
            "race will be restarted.",
            "",
            "DISC THROWING: You",
            "have 3 attempts to",
            "qualify. Press & hold '5'",
            "to set your speed, then",
            "the angle bar will rise.",
            "Release the key to",
            "throw the disc.",
            "",
            "SHOT PUT: You have 3",
            "attempts to qualify.",
            "Press & hold \u20185\u2019 to set",
            "your speed, then the",
            "angle bar will rise.",
            "Release the key to",
            "throw the shot.",
            "",
            "LONG JUMP: You have 3",
            "attempts to qualify.",
            "Press '6' or 'right' to",
            "set your speed. At the",
            "line, press & hold '5' to",
            "set your jump angle. If",
            "you go over the line you",
            "will incur a 'fault'.",
            "",
            "TRIPLE JUMP: You have",
            "3 attempts to qualify.",
            "Press '6' or 'right' to set",
            "your speed. When the",
            "1st line approaches,",
            "press & hold '5' to set",
            "your jump angle. If you",
            "go over the line you will",
            "incur a 'fault'. As you",
            "take the 1st jump,",
            "press '5' again in time",
            "for the 2nd jump. Upon",
            "landing, hold '5' again",
            "to set the angle. Repeat",
            "for the 3rd jump.",
            "",
            "HIGH JUMP: You have 3",
            "attempts to qualify.",
            "Use '6' or 'right' to set",
            "your speed. As the bar",
            "approaches, press &",
            "hold '5' to set your",
            "jump angle.",
            "",
            "SKEET SHOOTING: You",
            "have 3 attempts to",
            "qualify. Targets appear",
            "from the left & right.",
            "When a target is in your",
            "sights, one of the",
            "aiming squares turns",
            "red. Press '4' to shoot",
            "the left target, or '6'",
            "to shoot the right",
            "target. You get points",
            "for each target you hit.",
            ""
    };
}
