package midlet.app.core.util;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad service's view, which is not part of this program: it shows no ad, and a
 * key goes on to the view whose class the setting dyn.view-after-ad names.
 */
public final class AdView extends View {

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(-1);
        g.drawString("No ad: press a key", getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        try {
            Platform.showView((Displayable) Class.forName(Platform.getSetting("dyn.view-after-ad", "")).newInstance());
        } catch (Exception e) {
        }
    }
}
