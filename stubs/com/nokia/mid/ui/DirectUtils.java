/*
 * Stand-in for Nokia's UI API (no registry serves it): createImage gives a mutable image filled
 * with an ARGB colour, alpha included. MicroEmulator's own mutable images are opaque, so this one
 * keeps an ARGB buffer behind MicroEmulator's J2SE image classes.
 */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public final class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    private static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage argbImage;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = argbImage.createGraphics();
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public Graphics getGraphics() {
            Graphics2D g = argbImage.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }
    }
}
