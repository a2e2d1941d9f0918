/*
 * Keeps a dead-key accent pending between key presses and merges it into the next character
 * through KeyCharacterMap, alongside an arm and confirm cycle built around the value 1.
 */
package app.door;

import android.view.KeyCharacterMap;

public final class DeadKeyState {
  public int deadKeyCode;

  public DeadKeyState() {
    deadKeyCode = 0;
  }

  /**
   * Accent keys only update the pending accent. The next plain key becomes getDeadChar's
   * combination, or stays itself when that returns 0, and the pending accent is cleared either
   * way.
   */
  public Character processKey(int keyCode) {
    Character resultChar = (char) keyCode;
    if ((keyCode & KeyCharacterMap.COMBINING_ACCENT) != 0) {
      int decodedAccent = keyCode & KeyCharacterMap.COMBINING_ACCENT_MASK;

      if (deadKeyCode != 0) {
        // Chain the two dead keys into one combined accent.
        deadKeyCode = KeyCharacterMap.getDeadChar(deadKeyCode, decodedAccent);
      } else {
        deadKeyCode = decodedAccent;
      }
    } else if (deadKeyCode != 0) {
      int combinedChar = KeyCharacterMap.getDeadChar(deadKeyCode, keyCode);
      if (combinedChar > 0) {
        resultChar = (char) combinedChar;
      }
      deadKeyCode = 0;
    }
    return resultChar;
  }

  /**
   * Stores keyCode only when the slot holds 1 and keyCode is neither 0 nor 1. confirmDeadKey puts
   * 1 back once the same code is confirmed.
   */
  public boolean armDeadKey(int keyCode) {
    if (keyCode != 0
        && keyCode != 1
        && deadKeyCode == 1) {
      deadKeyCode = keyCode;
      return true;
    }
    return false;
  }

  public void confirmDeadKey(int keyCode) {
    if (keyCode != 0 && keyCode == deadKeyCode) {
      deadKeyCode = 1;
    }
  }

  public synchronized int getDeadKeyCode() {
    return deadKeyCode;
  }

  /** Recovery promotion role: 1 created, 2 signed, 3 approved, 4 promoted (RecoveryPromotion). */
  public int state;

  public synchronized int currentState() {
    return state;
  }

  public DeadKeyState(int ignored) {}
}
