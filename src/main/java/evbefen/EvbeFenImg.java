/*
 * Renders a disk usage chart for one path as JPEG bytes and can write them to a file.
 * getEvbeFenImg sets up the canvas and background, drawDiskInfo reads size, used and free from
 * DiskInfo into the EvbeFenImgInfo and lays out the bars, and a gray bevel is added before
 * encoding into that same info. Each bar comes from drawRect, which paints the low, middle and
 * high zones, followed by drawLowHigh, which marks the two thresholds.
 */
package evbefen;

import com.spirit.generalpurpose.image.ImageIOUtil;
import com.melvitro.os.diskinfo.DiskInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class EvbeFenImg {
    public EvbeFenImg() {
    }


    /**
     * The file is created or truncated before rendering starts, so a failure in getEvbeFenImg
     * leaves it empty; finally closes the stream on both paths.
     */
    public EvbeFenImgInfo saveEvbeFenImg(File fileName, String containerPath, String containerName, float lowWaterMb, float highWaterMb, int w, int h, float oldFree) throws Exception {

        FileOutputStream fos = new FileOutputStream(fileName);

        try {
            EvbeFenImgInfo info = getEvbeFenImg(containerPath, containerName, lowWaterMb, highWaterMb, w, h, oldFree);
            fos.write(info.getImg());

            return info;

        } finally {
            fos.close();
        }
    }


    public EvbeFenImgInfo getEvbeFenImg(String containerPath, String containerName, float lowWaterMb, float highWaterMb, int w, int h, float oldFree) throws Exception {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {


            EvbeFenImgInfo info = new EvbeFenImgInfo();
            // Sides below 200 pixels are raised because drawDiskInfo reserves 65 pixels of height
            // and 130 of width for text; w=200 leaves 70 for bars.
            if (h < 200)
                h = 200;
            if (w < 200)
                w = 200;

            BufferedImage img =
                    new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);



            // Resolved relative to the evbefen package; a missing resource yields null, which
            // ImageIO.read rejects with IllegalArgumentException.
            InputStream in = getClass().getResourceAsStream("img/backg.jpg");
            BufferedImage back = ImageIO.read(in);
            in.close();

            Graphics g = img.getGraphics();

            img.getGraphics().drawImage(back, 0, 0, img.getWidth(), img.getHeight(), null);
            // drawDiskInfo gets its own Graphics, so its antialiasing hint and font do not apply
            // to g, which draws the bevel afterwards on top.
            drawDiskInfo(img.getGraphics(), containerPath, containerName, lowWaterMb, highWaterMb, info,  img.getWidth(),  img.getHeight(),oldFree);

            g.setColor(Color.gray);

            g.draw3DRect(0, 0, img.getWidth() - 1, img.getHeight() - 1, true);
            g.draw3DRect(1, 1, img.getWidth() - 3, img.getHeight() - 3, true);
            g.draw3DRect(2, 2, img.getWidth() - 5, img.getHeight() - 5, true);
            g.draw3DRect(3, 3, img.getWidth() - 7, img.getHeight() - 7, true);

            ImageIOUtil.encodeJPEG(buffer, img, 0.95f);
            info.setImg(buffer.toByteArray());


            return info;
        } finally {
            buffer.close();
        }
    }

    /**
     * Scales by recSize/size and truncates to whole pixels, then paints from the bottom: 0 to low
     * yellow into red, low to high red, high to the top darker red, each as a vertical gradient.
     * E.g. recSize=100, size=1000, low=200, high=800 give bands of 20, 60 and 20 pixels; low above
     * high makes the middle height negative, so it is not filled.
     */
    private void drawRect(Graphics2D gg, float recSizee, float size, float used, float free, float low, float high, float recSize, float recW, float x, float yy) {


        float l = (int) (recSize / size * low);
        float h = (int) (recSize / size * high);
        float y;
        Rectangle2D rect;
        GradientPaint gp;
        float hh;

        gg.setColor(Color.lightGray);
        gg.fill3DRect((int) x, (int) yy, (int) recW, (int) recSize, true);


        y = recSize - l;
        rect = new Rectangle2D.Double(x, y + yy, recW, l);
        gp = new GradientPaint(150f,
                               (l / 100f * 80f) + y + yy,
                               Color.yellow,
                               150f,
                               (l / 100f * 5f) + y + yy,
                               new Color(255, 0, 0));
        gg.setPaint(gp);

        gg.fill(rect);

        y = recSize - h;
        hh = (recSize - l) - (recSize - h);
        rect = new Rectangle2D.Double(x, y + yy, recW, hh);
        gp = new GradientPaint(150f,
                               (hh / 100f * 80f) + y + yy,
                               new Color(255, 0, 0),
                               150f,
                               (hh / 100f * 5f) + y + yy,
                               new Color(210, 3, 3));
        gg.setPaint(gp);
        gg.fill(rect);

        hh = recSize - h;
        rect = new Rectangle2D.Double(x, yy, recW, hh);
        gp = new GradientPaint(150f,
                               (hh / 100f * 80f) + yy,
                               new Color(210, 3, 3),
                               150f,
                               (hh / 100f * 5f) + yy,
                               new Color(161, 0, 0));
        gg.setPaint(gp);
        gg.fill(rect);

    }

    /**
     * Marks low in orange and high in red as 3-pixel strips on the drawRect scale, labelling them
     * in GB only when drawStrings is true.
     */
    private void drawLowHigh(Graphics2D gg, float recSizee, float size, float used, float free, float low, float high, float recSize, float recW, float x, float yy, boolean drawStrings) {
        float u = (int) (recSize / size * used);
        float l = (int) (recSize / size * low);
        float h = (int) (recSize / size * high);


        // Megabytes to GB, cut rather than rounded to two decimals: low=1000 gives 0.9765625,
        // shown as 0.97.
        String val = (low / 1024.0) + "";
        if (val.indexOf(".") != -1)
            val = val.substring(0, val.length() > val.indexOf(".") + 3 ? val.indexOf(".") + 3 : val.length());

        gg.setColor(Color.ORANGE);
        gg.fill3DRect((int) x, (int) (recSize - l + yy), (int) recW, 3, true);
        gg.setColor(Color.DARK_GRAY);

        if (drawStrings)
          gg.drawString("low   : " + val + " GB", (int) (recW) + 5 + x, recSize - l + yy);

        val = (high / 1024.0) + "";
        if (val.indexOf(".") != -1)
            val = val.substring(0, val.length() > val.indexOf(".") + 3 ? val.indexOf(".") + 3 : val.length());

        gg.setColor(Color.red);
        gg.fill3DRect((int) x, (int) (recSize - h + yy), (int) recW, 3, true);
        gg.setColor(Color.DARK_GRAY);

        if (drawStrings)
           gg.drawString("high : " + val + " GB", (int) (recW) + 5 + x, recSize - h + yy);

    }


    /**
     * Bars start at y=55 with height h-65 so their bottom edge sits at h-10, leaving the top for
     * the name and path.
     */
    private void drawDiskInfo(Graphics g, String path, String name, float low, float high, EvbeFenImgInfo info,int w,int h,float oldFree) {

        float size = DiskInfo.diskSize(path);

        float used = DiskInfo.diskUsed(path);
        float free = DiskInfo.diskFree(path);

        info.setDiskFree(free);
        info.setDiskUsed(used);
        info.setDiskSize(size);





        float f;
        float recSize = h-65;
        float recW = w-130;

        int x;
        int y = 55;

        Graphics2D gg = (Graphics2D) g;

        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                              RenderingHints.VALUE_ANTIALIAS_ON);



        gg.setFont(new Font("Dialog", Font.BOLD, 12));
        gg.setColor(Color.DARK_GRAY);

        gg.drawString(name, 5, 20);


        // a path too wide for the image is split over two lines
        int cut = 5;

        String ss = path;

        // Drops five characters at a time until the head is narrower than w; the rest goes on a
        // second line.
        while (gg.getFontMetrics().stringWidth(ss) >= w) {
            ss = ss.substring(0, ss.length() - cut);
        }


        // A second path line moves the bars down to y=75 and shortens them by 20, so the bottom
        // edge stays at h-10.
        if (gg.getFontMetrics().stringWidth(path) >= w) {
            gg.drawString(ss, 5, 40);
            gg.drawString(path.substring(ss.length()), 5, 60);

            y = 75;

            recSize-=20f;
        }
        else
          gg.drawString(path, 5, 40);

        // A fifth of the bar width becomes the narrow bar at x=5, with zones and markers but no
        // free fill; w=200 gives redW=14, main width 56, main x=24.
        float redW = recW / 5f;
        recW-=redW;

        x = 10 + (int) redW;
        drawRect(gg, recSize, size, used, free, low, high, recSize, redW, 5f,y);
        drawLowHigh(gg, recSize, size, used, free, low, high, recSize, redW,5f,y,false);

        String val;
        // A positive oldFree adds a second narrow bar filled to that earlier free amount and
        // shifts the main bar right and narrower: with redW=14, x becomes 43 and recW 37.
        if (oldFree >0){
          x = x + (int)redW+5;
          drawRect(gg, recSize, size, used, free, low, high, recSize, redW, 10f+redW, y);
          gg.setColor(Color.DARK_GRAY);

          f = (int) (recSize / size * oldFree);
          gg.fill3DRect(10 + (int) redW, y, (int) redW, (int) f, true);

          drawLowHigh(gg, recSize, size, used, free, low, high, recSize, redW, 10f+redW,y,false);

          recW= recW-redW-5f;

        }

        drawRect(gg, recSize, size, used, free, low, high, recSize, recW, x, y);

        gg.setColor(Color.DARK_GRAY);
        // The dark fill hangs from the top with height proportional to free, leaving the zones
        // visible only below it; recSize=100, size=1000, free=250 gives 25 pixels.
        f = (int) (recSize / size * free);



        gg.fill3DRect(x, y, (int) recW, (int) f, true);



        drawLowHigh(gg, recSize, size, used, free, low, high, recSize, recW, x, y, true);

        gg.setColor(Color.DARK_GRAY);

        // Size, free and used are printed right of the main bar, ending at its bottom edge, with
        // the same two-decimal truncation.
        val = (size / 1024.0) + "";
        if (val.indexOf(".") != -1)
            val = val.substring(0, val.length() > val.indexOf(".") + 3 ? val.indexOf(".") + 3 : val.length());

        gg.drawString("Size  : " + val + " GB", (int) (recW) + 5 + x, (int) (recSize) + y-30);

        val = (free / 1024.0) + "";
        if (val.indexOf(".") != -1)
            val = val.substring(0, val.length() > val.indexOf(".") + 3 ? val.indexOf(".") + 3 : val.length());

        gg.drawString("Free  : " + val + " GB", (int) (recW) + 5 + x, (int) (recSize) + y-15);

        val = (used / 1024.0) + "";
        if (val.indexOf(".") != -1)
            val = val.substring(0, val.length() > val.indexOf(".") + 3 ? val.indexOf(".") + 3 : val.length());

        gg.drawString("Used : " + val + " GB", (int) (recW) + 5 + x, (int) (recSize) + y);


    }


}
