/**
 * Holds the scripted cutscenes as flat command lists; the only state it writes is the static
 * GameScreen.sceneCommands, so loading a scene replaces whatever sequence was stored there before.
 */
public final class StoryScriptLoader {
    /**
     * Kept from construction; loadScene itself reads and writes only the static sceneCommands, not
     * this instance.
     */
    public GameScreen scriptHost;

    /**
     * The host is stored without a null check. loadScene neither reads nor writes scriptHost, so a
     * null host still lets every scene load; only code that uses the field would notice.
     */
    public StoryScriptLoader(GameScreen host) {
        // Assigning the host is the constructor's only step, so nothing has to be set up before
        // loadScene is called on a new instance.
        scriptHost = host;
    }

    // Stores the command sequence of the given scene in GameScreen.sceneCommands.
    public final void loadScene(int scene) {
        // Dispatch is on the exact int value: 0 through 8 each have a case, and any other value
        // lands in default. Every branch assigns a newly built Object[] to the static field, so
        // each call replaces the stored reference, even when the same scene is loaded twice in a
        // row. A caller that kept a reference to an earlier array still holds that old list.
        switch (scene) {
        // Scene 0 is the longest list, and its layout shows the shape the other cases share: a
        // String code followed by a fixed run of operands. For example, "-109" is followed by two
        // byte arrays of equal length ({-19, -9, -14} with {1, 1, 2}) and then a String or null.
        case 0:
            // Nothing in the array marks where one command ends and the next begins; only the
            // order of elements does that. This is why String, byte[], byte[][], String[] and null
            // are mixed in one Object[]. Inserting or removing a single operand shifts every later
            // entry, so edits must keep each code's whole operand run together. Byte literals must
            // stay within -128 to 127, because larger values would need a cast to compile.
            GameScreen.sceneCommands = new Object[] {
                "-105", new byte[] { 6, 34, 6, 20 },
                "-109", new byte[] { -19, -9, -14 }, new byte[] { 1, 1, 2 }, null,
                "-109", new byte[] { -9 }, new byte[] { 2 }, "-9",
                "-108", new String[] { "-9:General, how's the country these days?" },
                "-109", new byte[] { -19 }, new byte[] { 3 }, "-19",
                "-108", new String[] { "-19:The governors of all cities are doing their job well, keeping the country safe, and the people's life is improving." },
                "-109", new byte[] { -9 }, new byte[] { 1 }, "-9",
                "-108", new String[] { "-9:That's good." },

                "-100",
                "-108", new String[] { "-9:Cough ...", "-14:My lord, are you OK? Please take care of yourself and don't work too hard." },

                "-102",
                "-108", new String[] { "-9:(Sighs) Though our nation is unified, there are still many defeated countries staging rebellions out there. For our stability we can not fight right now. That's what I'm worrying about.",
                    "-14:My lord, why not let governor Guangming or my brother Huanmie command the expedition for you?",
                    "-19:(I'm the general-in-chief and she didn't even mention my name! This is too much. )" },

                "2", "1", "-17", new byte[] { 10, 31, 1 },

                "-109", new byte[] { -18, -12 }, new byte[] { 1, 1 }, null,

                "2", "1", "-17", new byte[] { 9, 28, 1 },
                "2", "1", "-17", new byte[] { 7, 25, 1 },

                "-108", new String[] { "-17:Your Majesty!" },
                "-109", new byte[] { -9 }, new byte[] { 1 }, "-9",
                "-108", new String[] { "-9:What's wrong?", "-17:Youming's governor Huanmie ..." },
                "-109", new byte[] { -14 }, new byte[] { 1 }, null,
                "-99",
                "-97", new byte[] { -14, -19, -9 },
                "-108", new String[] { "-9:Huanmie! What happened?", "-14:My brother? What happened to him?",
                    "-17:Governor Huanmie has controlled most Skeleton Corps and rose in rebellion in the north!",
                    "-14:This is impossible. How could my brother ..." },
                "-101",
                "-108", new String[] { "-9:How could it be possible! Huanmie, rebellion?", "-9:(Passed out)" },

                "-100",
                "-109", new byte[] { -14 }, new byte[] { 2 }, "-14",
                "-108", new String[] { "-14:My lord!", "-19:(Haha, as I expected, my time has come!)" },
                "-103", new byte[] { -19 }, "-19",

                "-107", new byte[] { -19 }, new byte[][] { { 8, 26 } }, "-19",
                "8", new byte[] { -19 }, new byte[] { -17 },
                "-108", new String[] { "-17:Ahhh..." },
                "16", "-17",
                "-109", new byte[] { -19 }, new byte[] { 1 }, "-19",
                "-108", new String[] { "-19:You two may go now. Remember, if I hear other people talking about the king's sickness, you know what awaits you and your family." },
                "-109", new byte[] { -18, -12 }, new byte[] { 0, 2 }, "null",
                "-108", new String[] { "-12:(Trembling) Yes sir.", "-18:(Trembling) Yes sir." },

                "2", "2", "-12", new byte[] { 11, 29, 0 }, "-18", new byte[] { 9, 33, 0 },
                "2", "2", "-12", new byte[] { 12, 31, 0 }, "-18", new byte[] { 10, 35, 0 },

                "2", "1", "-18", new byte[] { 11, 35, 0 },

                "-109", new byte[] { -19 }, new byte[] { 0 }, "-19",
                "-108", new String[] { "-19:Ma'am, we could not let the new of King's sickness spread out in case other countries rose against us at the time.",
                    "-19:Please take care of His majesty. I have to look into this matter. Allow me to withdraw." },

                "2", "1", "-19", new byte[] { 9, 29, 0 },
                "2", "1", "-19", new byte[] { 11, 32, 0 },

                "-108", new String[] { "-14:How could it be possible that my brother rebelled against the king! I have to find out what's going on." },
            };
            // Without this break, execution would fall into case 1 and overwrite sceneCommands
            // with scene 1's list, so scene 0 could never be kept.
            break;

        // Scene 1, like scene 0, begins with a "-105" entry that carries four bytes.
        case 1:
            // The "2" entries here show how their count string matches the data. "2", "3" is
            // followed by three id/array pairs (-12, -17 and -18, each with a three-byte array),
            // and "2", "1" is followed by one pair. Changing the count without adding or removing
            // matching pairs misaligns everything after it.
            GameScreen.sceneCommands = new Object[] {
                "-105", new byte[] { 1, 27, 5, 15 },
                "-109", new byte[] { -19 }, new byte[] { 1 }, "-19",
                "-108", new String[] { "-19:Guards!" },

                "2", "3", "-12", new byte[] { 6, 18, 1 }, "-17", new byte[] { 6, 17, 0 }, "-18", new byte[] { 7, 16, 0 },
                "2", "1", "-12", new byte[] { 4, 17, 1 },

                "-109", new byte[] { -12 }, new byte[] { 3 }, null,
                "-108", new String[] { "-18:Yes sir!",
                    "-19:You immediately go to the city of Tiankong and ask governor Guangming to crush the revolt of Youming.",
                    "-18:Yes sir!",
                    "-19:And you, go the city of Wuliang and ask governor to send troops to Youming too.",
                    "-17:Yes sir!" },

                "2", "2", "-18", new byte[] { 8, 21, 0 }, "-17", new byte[] { 8, 22, 0 },
                "2", "2", "-18", new byte[] { 10, 26, 0 }, "-17", new byte[] { 9, 27, 0 },

                "-109", new byte[] { -19 }, new byte[] { 2 }, null,
                "-108", new String[] { "-19:Don't let queen Qingyi stand in the way, you get me?",
                    "-12:Yes sir!" },

                "2", "1", "-12", new byte[] { 4, 22, 0 },
                "2", "1", "-12", new byte[] { 2, 27, 0 },

                "-108", new String[] { "-19:Haha! (everything's under my control ...)" },
            };
            // Ends scene 1; removing this break would let scene 2's assignment replace this list.
            break;

        // Scene 2 has no leading "-105" entry and starts directly with a single-pair "2" entry.
        case 2:
            // The list ends on a "-109" entry rather than on dialogue. Its "-107" entry pairs two
            // ids with two coordinate pairs, {-17, -18} with {{7, 18}, {8, 16}}, giving one inner
            // array per id in the same order.
            GameScreen.sceneCommands = new Object[] {
                "2", "1", "-14", new byte[] { 6, 14, 1 },

                "-108", new String[] { "-14:What happened there?", "-14:I should go to Youming and find Huanmie as soon as possible." },
                "2", "1", "-14", new byte[] { 7, 17, 1 },

                "-107", new byte[] { -17, -18 }, new byte[][] { { 7, 18 }, { 8, 16 } }, "-17",
                "-109", new byte[] { -17, -18 }, new byte[] { 3, 2 }, null,
                "-108", new String[] { "-14:Who are you?", "-17:Haha, we are here to kill you.", "-18:Cut the crap. Make it quick." },
                "2", "1", "-14", new byte[] { 6, 15, 1 },
                "-109", new byte[] { -14 }, new byte[] { 1 }, null,
            };
            // The same fall-through guard as the other cases; without it, scene 3's list would
            // replace scene 2's.
            break;


        // Scene 3 opens with two "-105" entries in a row, each with its own four bytes, before any
        // other command.
        case 3:
            // Each "-108" code is followed by a String array of dialogue. Every line begins with a
            // negative number and a colon, using the same numbers that appear in this scene's byte
            // arrays, here -5, -6 and -7. The prefix and the text share one String, so any new
            // line keeps that same form.
            GameScreen.sceneCommands = new Object[] {
                "-105", new byte[] { 2, 6, 2, 20 },

                "-105", new byte[] { 2, 26, 8, 12 },
                "2", "1", "-5", new byte[] { 6, 9, 1 },
                "2", "1", "-5", new byte[] { 5, 6, 1 },

                "-109", new byte[] { -5 }, new byte[] { 2 }, "-5",
                "-109", new byte[] { -5 }, new byte[] { 1 }, "-5",
                "-108", new String[] { "-5:It's so nice to have a peaceful life and no more wars. I'm going to spend  the rest of my life here." },

                "-105", new byte[] { 5, 6, 7, 24 },
                "-109", new byte[] { -6 }, new byte[] { 2 }, null,
                "-109", new byte[] { -7 }, new byte[] { 3 }, "-7",
                "-108", new String[] { "-6:Hey bro, almost time.",
                    "-7:Let's go. Don't let Master Guangming find out what we are doing!",
                    "-6:Ok, let's move." },

                "2", "2", "-6", new byte[] { 9, 24, 0 }, "-7", new byte[] { 8, 29, 0 },
                "2", "2", "-6", new byte[] { 10, 21, 0 }, "-7", new byte[] { 10, 24, 0 },

                "2", "1", "-5", new byte[] { 4, 9, 1 },
                "2", "1", "-5", new byte[] { 5, 11, 1 },

                "2", "1", "-5", new byte[] { 4, 14, 1 },
                "2", "1", "-5", new byte[] { 5, 18, 1 },

                "2", "1", "-5", new byte[] { 5, 20, 1 },
                "2", "1", "-5", new byte[] { 6, 23, 1 },

                "-108", new String[] { "-5:Where are the two kids? I will teach them a good lessen when they come back." },
            };
            // Keeps case 4 from replacing scene 3's list.
            break;

        // Scene 4 is the only case with "-104" entries, and each one is followed by the String
        // "20" rather than by a byte array.
        case 4:
            // "8" entries here take two byte arrays of equal length, such as {-6, -7} with {-21,
            // -20}, or one id with one value. The values -21 and -20 never appear as dialogue
            // prefixes in this scene, so the second array is not limited to the ids that speak.
            GameScreen.sceneCommands = new Object[] {
                "-105", new byte[] { 8, 26, 8, 10 },
                "-109", new byte[] { -7, -6 }, new byte[] { 1, 0 }, "-6",
                "-108", new String[] { "-7:Are you ready?", "-6:Yes!", "-7:Then go!" },

                "2", "2", "-6", new byte[] { 8, 13, 0 }, "-7", new byte[] { 7, 11, 0 },
                "8", new byte[] { -6, -7 }, new byte[] { -21, -20 },
                "8", new byte[] { -6 }, new byte[] { -21 },
                "8", new byte[] { -7 }, new byte[] { -20 },
                "-109", new byte[] { -7, -6 }, new byte[] { 1, 0 }, "-7",
                "-104", "20",
                "8", new byte[] { -6, -7 }, new byte[] { -21, -20 },
                "2", "2", "-6", new byte[] { 9, 12, 0 }, "-7", new byte[] { 8, 10, 0 },
                "-109", new byte[] { -7, -6 }, new byte[] { 2, 2 }, "-7",
                "-104", "20",

                "-109", new byte[] { -7 }, new byte[] { 1 }, "-7",
                "-108", new String[] { "-7:Hey, see how strong I am!" },
                "-109", new byte[] { -6 }, new byte[] { 0 }, "-6",
                "-108", new String[] { "-6:Haha, take a look at how I did first." },
                "-109", new byte[] { -7 }, new byte[] { 2 }, null,
                "-108", new String[] { "-7:I beat it so hard that I almost made a big hole here." },
                "-109", new byte[] { -6 }, new byte[] { 2 }, null,
                "-108", new String[] { "-6:And I almost took the hill down, haha.",
                    "-7:Bluffing!" },

                "2", "1", "-11", new byte[] { 4, 23, 1 },
                "2", "1", "-11", new byte[] { 4, 21, 1 },
                "2", "1", "-7", new byte[] { 7, 13, 1 },

                "-108", new String[] { "-7:Look, there is a moving scarecrow!",
                    "-6:You are bluffing again. How could it be possible?",
                    "-7:See for yourself!" },

                "2", "1", "-6", new byte[] { 8, 12, 1 },

                "-109", new byte[] { -11 }, new byte[] { 2 }, "-11",
                "-109", new byte[] { -11 }, new byte[] { 1 }, null,
                "-109", new byte[] { -11 }, new byte[] { 3 }, null,
                "2", "3", "-7", new byte[] { 8, 15, 0 }, "-6", new byte[] { 9, 14, 0 }, "-11", new byte[] { 6, 18, 0 },
                "2", "1", "-7", new byte[] { 7, 18, 1 },
                "2", "1", "-6", new byte[] { 8, 18, 0 },
                "-108", new String[] { "-7:Are you human or ghost?",
                    "-6:What are you talking about?",
                    "-7:Answer my question, or I'll kick your ass!",
                    "-11:Um, you look quite yummy. I'll take you two as my snacks.",
                    "-7:Are you gonna eat us? Haha!", "-6:I think there's something wrong. Let's go back.",
                    "-7:What are you talking about? Coward!", "-6:No, I'm not a coward!",
                    "-7:If you wanna leave, then leave, you chicken!", "-6:Fine, I'll stay!",
                    "-11:Are you finished? I'm hungry now. Let me get some snacks." },
            };
            // Keeps scene 5's list from replacing scene 4's.
            break;

        // Scene 5 starts with movement entries and has no "-105" entry anywhere in its list.
        case 5:
            // It contains a "16" entry followed by a single id String ("-18"), placed after that
            // id's last dialogue line. Scene 0 uses the same shape with "-17", and scene 6 with
            // "-22". The "-107" entry near the end uses one coordinate pair per id: {-17, -23}
            // with {{3, 19}, {3, 20}}.
            GameScreen.sceneCommands = new Object[] {
                "2", "2", "-6", new byte[] { 6, 22, 1 }, "-7", new byte[] { 5, 23, 0 },
                "2", "2", "-6", new byte[] { 5, 19, 1 }, "-7", new byte[] { 4, 20, 0 },
                "2", "1", "-6", new byte[] { 5, 14, 1 },
                "2", "1", "-7", new byte[] { 4, 17, 0 },
                "2", "2", "-6", new byte[] { 5, 11, 1 }, "-7", new byte[] { 4, 14, 0 },
                "2", "2", "-6", new byte[] { 6, 7, 1 }, "-7", new byte[] { 4, 11, 0 },
                "2", "1", "-7", new byte[] { 5, 7, 0 },
                "2", "1", "-7", new byte[] { 7, 8, 0 },

                "-109", new byte[] { -5 }, new byte[] { 2 }, null,
                "-108", new String[] { "-5:What did you do? Look at yourselves!",
                    "-7:Scare ... scarecrow ...",
                    "-6:No, it's not ...",
                    "-5:What are you talking about? Slow down.",
                    "-6:It's not a scarecrow. It's a monster with bugs all over its body!",
                    "-7:Uncle Guangming, the monster wanted to eat us!" },

                "2", "1", "-18", new byte[] { 3, 14, 1 },
                "2", "1", "-18", new byte[] { 4, 11, 1 },
                "2", "1", "-18", new byte[] { 5, 7, 1 },

                "-108", new String[] { "-18:May I know who Master Guangming is?",
                    "-5:It's me. What can I do for you?",
                    "-18:I'm here to show you His majesty Wuji's order.",
                    "-5:Speak.",
                    "-18:Yes sir. Youming's Governor has risen in rebellion, and His Majesty ordered you to lead the troops and crush the revolt.",
                    "-5:How could it happen?",
                    "-18:Youming's governor Huanmie, together with his corps, is now killing innocent citizens everywhere.",
                    "-6:So the monster must be Huanmie's minion. No wonder it's so powerful.",
                    "-7:This is outrageous! Huanmie ignored me and came here!",
                    "-18:There will be wars again ...",
                    "-5:Nulei, Nukui, tell me where you met the monster." },

                "-107", new byte[] { -11 }, new byte[][] { { 3, 16 } }, "-11",
                "2", "1", "-11", new byte[] { 4, 13, 1 },
                "2", "1", "-11", new byte[] { 5, 10, 1 },
                "8", new byte[] { -11 }, new byte[] { -18 },
                "-108", new String[] { "-18:Ahhh ..." },
                "16", "-18",

                "2", "1", "-5", new byte[] { 6, 9, 1 },
                "-109", new byte[] { -6, -7 }, new byte[] { 2, 2 }, null,
                "-108", new String[] { "-11:Are you looking for me? Haha!",
                    "-5:How dare you come and kill a royal guard?",
                    "-6:Master, this is the monster that hurt us!" },

                "-107", new byte[] { -17, -23 }, new byte[][] { { 3, 19 }, { 3, 20 } }, "-17",
                "2", "2", "-17", new byte[] { 5, 14, 1 }, "-23", new byte[] { 4, 19, 0 },
                "2", "1", "-17", new byte[] { 6, 12, 1 }, "2", "1", "-23", new byte[] { 4, 14, 0 },

                "-108", new String[] { "-5:You two go and find a safe place, now!", "-6:Coward Nulei go and find a safe place!", "-7:You are coward!", "-11:Bros, move!" },
            };
            // Ends scene 5 before case 6 can assign its own list.
            break;

        // Scene 6 holds a "-98" and "8" pair four times in a row with identical operands.
        // Shortening or lengthening that run means adding or deleting whole pairs, never single
        // elements.
        case 6:
            // Unlike in scenes 4 and 5, each "8" entry here has null as its second operand instead
            // of a byte array. That slot is therefore not always an array the same length as the
            // first one.
            GameScreen.sceneCommands = new Object[] {
                "-105", new byte[] { 0, 27, 5, 23 },
                "-109", new byte[] { -10, -13, -16, -22 }, new byte[] { 3, 3, 3, 2 }, null,

                "-98", new byte[] { -22 },
                "8", new byte[] { -10, -13, -16 }, null,
                "-98", new byte[] { -22 },
                "8", new byte[] { -10, -13, -16 }, null,
                "-98", new byte[] { -22 },
                "8", new byte[] { -10, -13, -16 }, null,
                "-98", new byte[] { -22 },
                "8", new byte[] { -10, -13, -16 }, null,
                "-108", new String[] { "-5:It's ghost city ... How did Youming become like this?",
                    "-6:This is spooky ...",
                    "-6:I'm having goosebumps ...",
                    "-5:Stay here. I'll check it out.",
                    "-6:I'm going with you!",
                    "-5:OK, follow me. Don't stray away." },

                "2", "2", "-5", new byte[] { 6, 32, 1 }, "-6", new byte[] { 5, 33, 0 },
                "2", "2", "-5", new byte[] { 7, 28, 1 }, "-6", new byte[] { 5, 29, 0 },
                "2", "2", "-5", new byte[] { 7, 24, 1 }, "-6", new byte[] { 6, 28, 0 },
                "-109", new byte[] { -5, -6 }, new byte[] { 0, 0 }, "-5",
                "-108", new String[] { "-5:Huanmie! Is that you?",
                    "-5:How did you become like this?" },
                "-109", new byte[] { -10, -13, -16, -22 }, new byte[] { 1, 1, 1, 1 }, null,
                "-97", new byte[] { -22 },
                "-108", new String[] { "-22:???",
                    "-22:Who are you? How dare you come into my territory?",
                    "-5:It's Guangming!" },
                "2", "1", "-14", new byte[] { 8, 29, 1 },
                "2", "1", "-14", new byte[] { 7, 27, 1 },
                "-108", new String[] { "-14:Oh brother, what happened to you!",
                    "-22:Why there are so many people ...",
                    "-14:Brother, It's me, Qingyi!",
                    "-22:This is annoying ... Get rid of them. I'll leave first." },
                "16", "-22",
            };
            // Scene 6's last command is a "16" entry; this break keeps case 7 from replacing it.
            break;

        // Scene 7 has one "-98" entry, placed right after its first dialogue block, with the
        // single id -8.
        case 7:
            // Its "-107" entry lists three ids and three coordinate pairs in matching order: -13
            // with {5, 28}, -15 with {6, 25}, and -16 with {6, 29}. The following "-109" entry
            // keeps the same three ids in the same order, with its own three bytes {3, 2, 3}.
            GameScreen.sceneCommands = new Object[] {
                "2", "2", "-5", new byte[] { 6, 27, 1 }, "-14", new byte[] { 7, 28, 0 },
                "2", "2", "-5", new byte[] { 6, 26, 1 }, "-14", new byte[] { 6, 27, 0 },

                "-108", new String[] { "-5:Wait, there's a monster ahead.",
                    "-14:How come there are so many monsters in Youming?",
                    "-8:Is that Master Guangming?",
                    "-5:Who are you? Why did you come to Youming?",
                    "-8:Why didn't you stay in Tiankong and enjoy your life there instead of coming to the city of death?",
                    "-5:What on earth happened in Youming? How did it turn like this?",
                    "-14:Where is my brother Huanmie?",
                    "-8:Since you are here now, it saved me from going all the way to end your lives. Haha!!" },
                "-98", new byte[] { -8 },

                "-107", new byte[] { -13, -15, -16 }, new byte[][] { { 5, 28 }, { 6, 25 }, { 6, 29 } }, "-13",
                "-109", new byte[] { -13, -15, -16 }, new byte[] { 3, 2, 3 }, null,
                "8", new byte[] { -13, -15, -16 }, null,

                "-97", new byte[] { -5, -14 },
                "-108", new String[] { "-5:Damn it, we are trapped!",
                    "-14:Where did the monsters come from?",
                    "-8:Haha, bros, let's take care of them!" },
            };
            // Keeps case 8 from replacing scene 7's list.
            break;

        // Scene 8 is the last numbered case. It holds one two-pair "2" entry, a "-109" entry and
        // two dialogue blocks.
        case 8:
            // Its "-109" entry lines up three ids, {-10, -13, -8}, with three bytes one to one,
            // and its last operand is null rather than an id String.
            GameScreen.sceneCommands = new Object[] {
                "2", "2", "-5", new byte[] { 7, 19, 1 }, "-14", new byte[] { 8, 18, 0 },

                "-108", new String[] { "-5:Huanmie." },
                "-109", new byte[] { -10, -13, -8 }, new byte[] { 1, 1, 1 }, null,
                "-108", new String[] { "-8:You are so dead now ...",
                    "-5:Cut the crap!",
                    "-5:I'm here for Huanmie. I have to talk with him.",
                    "-14:My brother, it's me Qingyi. What happened to you? What happened to the city of Youming?",
                    "-8:Our governor is now taking a rest. You are not allowed to disturb him.",
                    "-22:Who are they?",
                    "-8:I don't know. They insisted on seeing you.",
                    "-14:Brother, what happened to Youming?",
                    "-14:They said you were rebelling against the King.",
                    "-14:There are monsters killing people in Royal City and Tiankong. What's going on?",
                    "-22:It's annoying ... all these noises.",
                    "-8:Kill them and the Royal City is ours, haha!",
                    "-5:In your dream!" },
            };
            // Without this break, scene 8 would fall into default and be replaced by the one-line
            // fallback list, so loading scene 8 would leave only that single line.
            break;

        // The fallback list reuses the first line of scene 5's closing dialogue block, with the
        // same "-108" code and a one-element String array.
        default:
            // Any scene number outside 0 to 8, negative numbers included, falls here. sceneCommands
            // is still given a one-line sequence, so it never keeps the previous scene's commands.
            GameScreen.sceneCommands = new Object[] {
                "-108", new String[] { "-5:You two go and find a safe place, now!" },
            };
            break;
        }
    }
}
