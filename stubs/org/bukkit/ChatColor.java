// Bukkit API stand-in (stubs/).
package org.bukkit;

public enum ChatColor {
    /**
     * Only four of Bukkit's colours.
     */
    RED('c'), GREEN('a'), YELLOW('e'), GRAY('7');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }
}
