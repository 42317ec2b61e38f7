import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In a JVM of its own: once the MIDlet is destroyed the host starts no other. */
public class ExitTest {
  @Test
  public void theRightSoftKeyInTheMainMenuEndsTheGame() throws Exception {
    Game game = Game.start();
    game.toMenu(false);
    // -7 is the raw right soft key.
    game.key(-7);
    Game.waitFor(() -> Boolean.TRUE.equals(game.get("Controls", "confirm")), 5000);
    long frame = game.frame();
    // That is about five 60 ms frames with no count, so the loop has ended.
    Thread.sleep(300);
    assertEquals(frame, game.frame());
  }

}
