package com.lanveria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.lanveria.menu.EmoLayout;
import com.lanveria.xml.EmoticonLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmoViewTest {
    @Test
    public void probe() {
        EmoLayout l = EmoticonLoader.load(RuntimeEnvironment.getApplication(), "keyboard_emo.xml");
        for (EmoLayout.EmoGroup g : l.groups) {
            StringBuilder sb = new StringBuilder(g.name + " " + g.items.length + ": ");
            for (EmoLayout.EmoCode c : g.items) if (EmoView.decodeEmoji(g.name, c).isEmpty()) sb.append(c.name + "/" + c.value + " ");
            System.out.println("MISSING " + sb);
        }
    }
}
