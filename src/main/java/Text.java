/**
 * Every string that the screens show.
 */
public final class Text {

    /**
     * Positions count from 0: "More games" is 4 and "Exit" is 6. Adding or removing a row shifts
     * the index of every row after it.
     */
    public static final String[] mainMenu = { "New game", "Continue", "Help", "Settings", "More games", "About",
            "Exit" };

    public static final String[] pauseMenu = { "Resume", "Help", "Settings", "Quit" };

    /**
     * Each element is one paragraph, and the empty strings are separate elements between them. The
     * trap lines match Unit.update, where an enemy that ends a step on a trapped cell uses up the
     * trap and stops walking. The back, side and face-to-face shares name the three cases that
     * GameMap.relation returns as 0, 1 and 2.
     */
    public static final String[] helpText = {
        "Keys: 2 or up, 8 or down, 4 or left and 6 or right move. 5 or the centre key is fire. The right soft key goes back; the left soft key pauses the game.",
        "",
        "Scenes: fire shows the next line, down turns the page of a long one. Press 0 four times quickly to skip a scene.",
        "",
        "Battle: each of your units gets a menu: up Action, left Wait, right End, down Move.",
        "Move: choose a marked cell and press fire. Down right after a move takes it back.",
        "Action: up Attack, left Trap, right Skill, down Back. An attack reaches only the marked cells. A blow to the back takes the full attack, from a side a half, face to face a third.",
        "A trap or a skill costs 10 energy. An enemy that walks onto a trap is hurt, and may be stunned or turn on its own side.",
        "Defeated enemies give experience and energy. The battle is won when every enemy has fallen." };

    public static final String[] aboutText = {
        "A story told in scenes between turn-based battles on an isometric map.",
        "",
        "Version 1.0.0" };

    /**
     * Guangming, Qingyi, Wuji, Nulei, Nukui and Huanmie are the same names that GameMap.unitName
     * returns for unit types.
     */
    public static final String[] storyPlan0 = {
        "The country is unified under King Wuji, but the defeated lands still rise in revolt.",
        "",
        "In the Royal City the king is weak with sickness. Queen Qingyi watches over him, and the general-in-chief waits for his time to come." };

    public static final String[] storyPlan3 = {
        "Far from the Royal City, Master Guangming, governor of Tiankong, lives in peace with no more wars.",
        "",
        "His two young pupils, Nulei and Nukui, slip away to test their strength outside the city." };

    public static final String[] storyPlan6 = {
        "Guangming and his pupils reach Youming, the city of governor Huanmie, brother of Queen Qingyi.",
        "",
        "The streets are empty. Youming has become a ghost city." };

    public static final String[] storyPlan8 = {
        "Guangming and Qingyi fight their way through the monsters of Youming.",
        "",
        "At last they stand before Huanmie himself." };

    /**
     * The ending comes in two pages, endingPage1 and endingPage2, each laid out like the story
     * arrays: paragraphs with empty elements between them.
     */
    public static final String[] endingPage1 = {
        "The monsters of Youming are beaten, and the Royal City is safe again.",
        "",
        "Guangming, Qingyi, Nulei and Nukui return to King Wuji." };

    public static final String[] endingPage2 = {
        "Thank you for playing.",
        "",
        "The end." };

    /**
     * The sound strings sit beside Sound.disabled, which holds the setting.
     */
    public static final String soundPrompt = "Enable sound?";
    public static final String soundOn = "Sound on";
    public static final String soundOff = "Sound off";
    public static final String soundLabel = "Sound";
    public static final String pauseNotice = "Paused";
    /**
     * These are paired first and second lines: game over, then stage clear below it.
     */
    public static final String gameOverLine1 = "Game over";
    public static final String gameOverLine2 = "Fire: try again";
    public static final String stageClearLine1 = "Stage clear!";
    public static final String stageClearLine2 = "Press fire";
    public static final String quitPrompt = "Quit?";
    /**
     * This two-line prompt asks before a new game replaces the saved progress.
     */
    public static final String newGamePrompt1 = "Start a new game?";
    public static final String newGamePrompt2 = "The saved game is lost.";
    public static final String pressKey = "Press any key";
    public static final String loading = "Loading";
    public static final String controlLabel = "Controls";
    public static final String controlNormal = "Normal";
    public static final String controlRotated = "Rotated";
    public static final String moveUpLabel = "Up";
    public static final String moveRightLabel = "Right";
    public static final String moveLeftLabel = "Left";
    public static final String moveDownLabel = "Down";
    /**
     * The short labels stand for the Unit fields hp, energy, attack and level.
     */
    public static final String levelUp = "Level up!";
    public static final String hpLabel = "HP";
    public static final String energyLabel = "EN";
    public static final String attackLabel = "ATK";
    public static final String levelLabel = "LV";
    /**
     * Status messages for a failed or finished choice on the board.
     */
    public static final String noTarget = "No target";
    public static final String noTargetInRange = "No target in range";
    public static final String cannotMove = "Cannot move there";
    public static final String cannotPlace = "Cannot place a trap there";
    public static final String trapPlaced = "Trap placed";
    public static final String lowEnergy = "Not enough energy";
    /**
     * According to helpText, the turn menu puts Action up, Wait left, End right and Move down.
     */
    public static final String cmdAction = "Action";
    public static final String cmdWait = "Wait";
    public static final String cmdEndTurn = "End";
    public static final String cmdMove = "Move";
    public static final String cmdBack = "Back";
    /**
     * Also from helpText, the action submenu puts Attack up, Trap left, Skill right, and cmdBack
     * down.
     */
    public static final String cmdAttack = "Attack";
    public static final String cmdTrap = "Trap";
    public static final String cmdSkill = "Skill";
    public static final String playerTurn = "Your turn";
    public static final String enemyTurn = "Enemy turn";
}
