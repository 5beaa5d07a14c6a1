/*
 * Stand-in for the game engine's native side (see README): records, and prints, each call that
 * the payment module makes into the game, as its name and its arguments in one line.
 */
package game;

import java.util.ArrayList;
import java.util.List;

public final class Game {

    public static final List<String> calls = new ArrayList<>();

    private Game() {
    }

    static void record(String name, String arguments) {
        calls.add(name + " " + arguments);
        System.out.println("game: " + name + " " + arguments);
    }

    public static int count(String name) {
        int count = 0;
        for (String call : calls) {
            if (call.startsWith(name + " ")) {
                count++;
            }
        }
        return count;
    }

    /** The arguments of the latest call of that name, or null when there was none. */
    public static String last(String name) {
        String found = null;
        for (String call : calls) {
            if (call.startsWith(name + " ")) {
                found = call.substring(name.length() + 1);
            }
        }
        return found;
    }
}
