/**
 * Handles the per-frame input of each menu and screen. runFrame picks a handler by
 * GameState.state, but only while fadingIn is set, so keys are ignored during a fade-out. Handlers
 * mostly react to the just-pressed bit of keyStates[4] and change screens through
 * StateMachine.requestState. After the handlers run, runFrame advances the fade, clears every
 * just-pressed bit and counts animStep, which the timed screens use to delay or end themselves.
 */
class MenuController {

    private static void activate(int state) {
        // Value 2 in keyStates is the just-pressed bit; runFrame clears it after each frame.
        if ((KeyInput.keyStates[4] & 2) != 0)
            StateMachine.requestState(state);
    }

    /**
     * Moves menuPos by one for each just-pressed up or down key, with down winning if both are
     * set. It clamps without wrapping: at 3 with max 3, a down press gives 4, which is pulled back
     * to 3.
     */
    private static void moveCursor(int min, int max) {
        int delta = 0;
        if ((KeyInput.keyStates[0] & 2) != 0) delta = -1;
        if ((KeyInput.keyStates[1] & 2) != 0) delta = 1;
        GameState.menuPos += delta;
        if (GameState.menuPos < min) { GameState.menuPos = (byte)min; return; }
        if (GameState.menuPos > max) { GameState.menuPos = (byte)max; }
    }

    private static void mainMenu() {
        moveCursor(0, 3);
        if ((KeyInput.keyStates[4] & 2) == 0) return;
        // Cursor positions 0 to 3 map to states 6, 7, 13 and 66; position 0 takes the default
        // branch.
        switch (GameState.menuPos) {
        case 1: StateMachine.requestState(7);  break;
        case 2: StateMachine.requestState(13);  break;
        case 3: StateMachine.requestState(66);  break;
        default: StateMachine.requestState(6);
        }
    }

    private static void finishScreen() {
        if (GameState.animStep >= 50 && (KeyInput.keyStates[4] & 2) != 0)
            GameTimer.nextStage();
    }

    private static void statusMenu() {
        moveCursor(0, 3);
        if ((KeyInput.keyStates[4] & 2) == 0) return;
        switch (GameState.menuPos) {
        case 0: StateMachine.requestState(0);  break;
        // Switches to state 4 directly rather than through requestState and sets deathTimer, so
        // the game resumes straight into the death blink.
        case 1:
            StateMachine.leaveState();
            GameState.state = 4;
            StateMachine.loadStateImage();
            GameState.deathTimer = 1;
            break;
        case 2: StateMachine.requestState(4);   break;
        case 3: StateMachine.requestState(5);  break;
        }
    }

    private static void panMap() {
        final int step = 2;
        // Unlike the menus, panning follows held keys and moves the view by 2 on every frame a key
        // is down.
        if (KeyInput.keyStates[0] != 0) GameState.viewY -= step;
        if (KeyInput.keyStates[1] != 0) GameState.viewY += step;
        if (KeyInput.keyStates[2] != 0) GameState.viewX -= step;
        if (KeyInput.keyStates[3] != 0) GameState.viewX += step;
        if ((KeyInput.keyStates[4] & 2) != 0) StateMachine.requestState(4);
    }

    private static void practiceMenu() {
        moveCursor(0, 4);
        if ((KeyInput.keyStates[4] & 2) == 0) return;
        // Positions 0 to 3 give stages -4 to -1; a negative levelIndex makes GameTimer.update go
        // to the next stage without saving progress.
        if (GameState.menuPos == 4)
            StateMachine.requestState(0);
        else
            startStage(GameState.menuPos - 4);
    }

    private static void splashScreen() {
        if ((KeyInput.keyStates[4] & 2) != 0) StateMachine.requestState(0);
        if (GameState.animStep >= 200)        StateMachine.requestState(0);
    }

    private static void startStage(int stage) {
        GameState.score = 0;
        GameState.lives = 4;
        GameState.levelIndex = (byte)stage;
        StateMachine.requestState(65);
    }

    private static void chooseStage() {
        int maxPlayable = GameState.unlockedLevel;
        // The cursor is limited to the lower of unlockedLevel and maxLevel; for example, unlocked
        // 7 and max 5 allow positions 0 to 5.
        if (maxPlayable > GameState.maxLevel)
            maxPlayable = GameState.maxLevel;
        moveCursor(0, maxPlayable);
        if ((KeyInput.keyStates[4] & 2) != 0)
            startStage(GameState.menuPos);
    }

    private static void scrollCredits() {
        final int step = 2;
        if (KeyInput.keyStates[0] != 0) GameState.viewY -= step;
        if (KeyInput.keyStates[1] != 0) GameState.viewY += step;
        activate(0);
    }

    private static void gameComplete() {
        if (GameState.animStep >= 200 && (KeyInput.keyStates[4] & 2) != 0) {
            GameState.levelIndex = 0;
            StateMachine.requestState(67);
        }
    }

    static void runFrame() {
        if (GameState.fadingIn) {
            switch (GameState.state) {
            case 0:  mainMenu();     break;
            case 1:  statusMenu();   break;
            case 2:  finishScreen(); break;
            // The game only steps once fadeLevel has reached 256.
            case 4:  if (GameState.fadeLevel >= 256) GameTimer.step(); break;
            case 5:  panMap();       break;
            case 6:  chooseStage();  break;
            case 7:  practiceMenu(); break;
            case 8:  splashScreen(); break;
            case 9:  activate(4);    break;
            case 12: activate(4);    break;
            case 13: scrollCredits(); break;
            case 14: gameComplete(); break;
            default: activate(0);    break;
            }
        }

        StateMachine.updateFade();
        // clear the "just pressed" bit of every key
        for (int i = 0; i < 5; i++)
            KeyInput.keyStates[i] &= ~2;
        GameState.animStep++;
    }
}
