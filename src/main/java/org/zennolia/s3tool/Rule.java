/*
 * Paints a grey strip SIZE pixels thick with black ticks every 16 px along its length; the two
 * setters fix only that length and keep the thickness at SIZE.
 */
package org.zennolia.s3tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A ruler along the level view: orientation 0 is horizontal, 1 vertical. A short tick marks each
 * 16 px block and a long, labelled tick each 128 px chunk.
 */
public class Rule extends JComponent {

    /**
     * Thickness of the strip in pixels and the length of a long tick; a short tick is SIZE / 4 = 5
     * px.
     */
    static final int SIZE = 20;

    int orientation;
    boolean hex;

    public Rule(int orientation, boolean hex){
        this.orientation = orientation;
        this.hex = hex;
    }

    public void setPreferredWidth(int width){
        setPreferredSize(new Dimension(width, SIZE));
    }

    public void setPreferredHeight(int height){
        setPreferredSize(new Dimension(SIZE, height));
    }

    protected void paintComponent(Graphics g){
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.BLACK);
        int length = orientation == 0 ? getWidth() : getHeight();
        for (int i = 0; i < length; i += 16){
            // Every tick ends on the far edge at SIZE, so short and long ticks line up along that
            // edge.
            int tick = i % 128 == 0 ? SIZE : SIZE / 4;
            if (orientation == 0){
                g.drawLine(i, SIZE - tick, i, SIZE);
            } else {
                g.drawLine(SIZE - tick, i, SIZE, i);
            }
            if (i % 128 == 0){
                // Labels count chunks, not pixels: at 1280 px the label reads "a" in hex and "10"
                // in decimal.
                String label = hex ? Integer.toHexString(i / 128) : Integer.toString(i / 128);
                if (orientation == 0){
                    // Labels sit just past their tick: 3 px to the right on the horizontal rule,
                    // 14 px below on the vertical one.
                    g.drawString(label, i + 3, 12);
                } else {
                    g.drawString(label, 3, i + 14);
                }
            }
        }
    }

}
