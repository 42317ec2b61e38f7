import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
  @Test
  public void soundQuestionLeadsToSplashAndMenu() throws Exception {
    Game game = Game.start();
    game.press(Canvas.FIRE);
    game.waitState(1);
    assertEquals(Boolean.TRUE, game.get("GameScreen", "musicOn"));
    game.press(Canvas.DOWN);
    game.waitState(2);
  }
}
