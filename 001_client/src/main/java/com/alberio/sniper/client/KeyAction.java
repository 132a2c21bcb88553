/*
 * Turns a key string such as a FarmingPreset key field into seven flags (five movement keys,
 * jump/sneak and attack) and back. parse uppercases the string, splits it on plus signs, commas
 * and whitespace, and matches each token against a set of aliases. Unknown tokens are ignored.
 * toDisplayString writes the set flags in a fixed canonical order, and parse reads that output
 * back to the same flags.
 */
package com.alberio.sniper.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses a simple active movement button string into an action state.
 */
public class KeyAction {
    public final boolean forward;
    public final boolean backward;
    public final boolean left;
    public final boolean right;
    public final boolean jump;
    public final boolean sneak;
    public final boolean attack;

    public KeyAction(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sneak, boolean attack) {
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.sneak = sneak;
        this.attack = attack;
    }

    /**
     * A null or blank string sets no movement at all, and attack comes only from defaultAttack.
     */
    public static KeyAction parse(String keyString, boolean defaultAttack) {
        if (keyString == null || keyString.trim().isEmpty()) {
            return new KeyAction(false, false, false, false, false, false, defaultAttack);
        }

        // "w+a" splits into W and A. A leading delimiter such as in "+W" produces an empty first
        // token, which the loop skips.
        String[] tokens = keyString.trim().toUpperCase(Locale.ROOT).split("[+,\\s]+");

        boolean w = false;
        boolean s = false;
        boolean a = false;
        boolean d = false;
        boolean space = false;
        boolean shift = false;
        boolean atk = defaultAttack;

        for (String token : tokens) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            // Tokens apply in order, so the last attack token wins: "NOATTACK+HIT" attacks, while
            // "HIT+NOATTACK" does not.
            if (t.equals("NO_ATTACK") || t.equals("NOATTACK") || t.equals("NO_ATK") || t.equals("NOATK")) {
                atk = false;
            } else if (t.equals("W") || t.equals("FORWARD") || t.equals("FOR")) {
                w = true;
            } else if (t.equals("S") || t.equals("BACKWARD") || t.equals("BACK")) {
                s = true;
            } else if (t.equals("A") || t.equals("LEFT")) {
                a = true;
            } else if (t.equals("D") || t.equals("RIGHT")) {
                d = true;
            } else if (t.equals("SPACE") || t.equals("JUMP")) {
                space = true;
            } else if (t.equals("SHIFT") || t.equals("SNEAK")) {
                shift = true;
            } else if (t.equals("ATTACK") || t.equals("LCLICK") || t.equals("LEFT_CLICK") || t.equals("HIT") || t.equals("BREAK")) {
                atk = true;
            }
        }

        return new KeyAction(w, s, a, d, space, shift, atk);
    }

    /**
     * Parts appear in the fixed order W, S, A, D, SPACE, SHIFT, LCLICK, joined with " + ", and no
     * flags gives "NONE". For example, forward plus attack prints "W + LCLICK".
     */
    public String toDisplayString() {
        List<String> parts = new ArrayList<>();
        if (forward) parts.add("W");
        if (backward) parts.add("S");
        if (left) parts.add("A");
        if (right) parts.add("D");
        if (jump) parts.add("SPACE");
        if (sneak) parts.add("SHIFT");
        if (attack) parts.add("LCLICK");
        return parts.isEmpty() ? "NONE" : String.join(" + ", parts);
    }

    @Override
    public String toString() {
        return toDisplayString();
    }
}
