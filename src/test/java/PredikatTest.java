import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Predikat's jobs and the rules they rest on, through an applet that the browser stand-in holds
 * and init() set up from a code base with pictures made here. Needs a display.
 */
public class PredikatTest
{
    static final int BLACK=0xff000000,GREEN=0xff40ff00,LEFT=0xc8285a,RIGHT=0x1ea0dc;
    static final int RINGS[]={0xffffffc0,0xffefefa0,0xffdfdf80,0xffcfcf60};

    @ClassRule
    public static TemporaryFolder dir=new TemporaryFolder();

    Predikat p;
    Host host;

    /**
     * The stand-in, recording the status lines, a copy of each frame and of pix as the frame is
     * shown, and the page asked for instead of leaving.
     */
    static class Host extends Browser
    {
        List<String> status=new ArrayList<>();
        List<int[]> frames=new ArrayList<>(),pixes=new ArrayList<>();
        URL shown;
        String target;
        int shownAt;

        Host(Predikat p,URL base)
        {
            super(p,base);
        }

        public synchronized void showStatus(String text)
        {
            Predikat p=(Predikat)applet;
            frames.add(((BufferedImage)p.offImage).getRGB(0,0,200,200,null,0,200));
            pixes.add(p.pix.clone());
            status.add(text);
            notifyAll();
        }

        public synchronized void showDocument(URL url,String target)
        {
            shown=url;
            this.target=target;
            shownAt=status.size();
        }

        synchronized void waitFrames(int n) throws InterruptedException
        {
            long end=System.currentTimeMillis()+5000;
            while(status.size()<n&&System.currentTimeMillis()<end)wait(50);
            assertTrue("frames shown: "+status.size(),status.size()>=n);
        }
    }

    @BeforeClass
    public static void pictures() throws Exception
    {
        BufferedImage tunnel=new BufferedImage(256,256,BufferedImage.TYPE_INT_RGB);
        BufferedImage pred1=new BufferedImage(32,32,BufferedImage.TYPE_INT_RGB);
        BufferedImage pred2=new BufferedImage(32,32,BufferedImage.TYPE_INT_RGB);
        for(int y=0;y<256;y++)for(int x=0;x<256;x++)tunnel.setRGB(x,y,x<128?LEFT:RIGHT);
        for(int y=0;y<32;y++)for(int x=0;x<32;x++)
        {
            pred1.setRGB(x,y,x*8*0x010101);
            pred2.setRGB(x,y,y*8*0x010101);
        }
        ImageIO.write(tunnel,"jpg",dir.newFile("tunnel.jpg"));
        ImageIO.write(pred1,"gif",dir.newFile("pred1.gif"));
        ImageIO.write(pred2,"gif",dir.newFile("pred2.gif"));
        Files.copy(Predikat.class.getResourceAsStream("sound.au"),dir.getRoot().toPath().resolve("sound.au"),StandardCopyOption.REPLACE_EXISTING);
    }

    @Before
    public void open() throws Exception
    {
        p=new Predikat();
        host=new Host(p,dir.getRoot().toURI().toURL());
        p.init();
    }

    @After
    public void close()
    {
        if(p.killme!=null)p.stop();
        host.dispose();
    }

    void clear()
    {
        java.util.Arrays.fill(p.pix,BLACK);
        java.util.Arrays.fill(p.zbuffer,0xff0000);
    }

    static int count(int pixels[],IntPredicate which)
    {
        int n=0;
        for(int c:pixels)if(which.test(c))n++;
        return n;
    }

    static boolean grey(int c)
    {
        return c!=BLACK&&(c&0xff)==(c>>8&0xff)&&(c&0xff)==(c>>16&0xff);
    }

    static boolean near(int a,int b)
    {
        for(int s=0;s<24;s+=8)if(Math.abs((a>>s&0xff)-(b>>s&0xff))>12)return false;
        return true;
    }

    static POLY3_2 tri(int x0,int y0,int x1,int y1,int x2,int y2)
    {
        POLY3_2 t=new POLY3_2();
        t.x[0]=x0;t.y[0]=y0;t.x[1]=x1;t.y[1]=y1;t.x[2]=x2;t.y[2]=y2;
        return t;
    }

    static point3d vertex(int x,int y,int height,int depth)
    {
        point3d v=new point3d(0,0,height);
        v.x2d=x;v.y2d=y;v.z3d=depth;
        return v;
    }

    // Job 1: start.
    @Test
    public void initLoadsTheCodeBasePicturesAndStartDrawsFrames() throws Exception
    {
        assertTrue(near(LEFT,p.tex[20+100*256]));
        assertTrue(near(RIGHT,p.tex[230+100*256]));
        assertEquals(5*8,p.red[5+9*32]);
        assertEquals(9*8,p.green[5+9*32]);
        assertNotNull(p.song);
        for(java.awt.Image credit:new java.awt.Image[]{p.Img2,p.Img3,p.Img4,p.Img5})
        {
            int text[]=new int[200*32];
            new PixelGrabber(credit,0,0,200,32,text,0,200).grabPixels();
            assertTrue(count(text,c->c==0xffffffff)>20);
            assertTrue(count(text,c->c==0)>3000);
        }
        p.start();
        host.waitFrames(2);
        assertTrue(count(host.frames.get(1),PredikatTest::grey)>10000);
    }

    @Test
    public void ringOfRadius3IsAMidpointCircle()
    {
        clear();
        p.Circle(100,100,3,255,255,255,0);
        Set<Integer> expected=new HashSet<>();
        int octant[][]={{0,3},{1,3},{2,2}};
        for(int o[]:octant)for(int sx=-1;sx<=1;sx+=2)for(int sy=-1;sy<=1;sy+=2)
        {
            expected.add(100+sx*o[0]+(100+sy*o[1])*200);
            expected.add(100+sx*o[1]+(100+sy*o[0])*200);
        }
        Set<Integer> drawn=new HashSet<>();
        for(int i=0;i<p.pix.length;i++)if(p.pix[i]!=BLACK)drawn.add(i);
        assertEquals(expected,drawn);
    }

    @Test
    public void gzpoly3StartsTheRowsOfALeftCrossingTriangleWhereTexpoly3Does()
    {
        POLY3_2 t=tri(-40,10,-10,100,100,50);
        int starts[]=new int[91];
        p.gzpoly3(t,0,500,0,500,0,500,128,128,128);
        for(int y=10;y<=100;y++)starts[y-10]=p.poly_hullxs[y+200].x;
        p.texpoly3(t,0,0,500,0,0,500,0,0,500);
        for(int y=10;y<=100;y++)assertEquals("row "+y,p.poly_hullxs[y+200].x,starts[y-10]);
    }

    @Test
    public void flatTopTriangleKeepsItsOwnDepthOnItsTopRow()
    {
        clear();
        p.texpoly3(tri(5,0,60,5,30,30),0,0,3000,0,0,3000,0,0,3000);
        java.util.Arrays.fill(p.pix,BLACK);
        java.util.Arrays.fill(p.zbuffer,2000);
        p.texpoly3(tri(10,10,50,10,30,40),0,0,1000,0,0,1000,0,0,1000);
        for(int x=11;x<=50;x++)assertEquals("x "+x,p.tex[0],p.pix[x+10*200]);
    }
}
