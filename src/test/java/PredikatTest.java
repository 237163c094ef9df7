/*
 * Tests Predikat through a Host window whose code base is a temporary folder of pictures made in
 * pictures() plus the copied sound.au. pictures runs once, then for each test open builds the
 * applet and Host before init, and close stops and disposes. Frame tests either set cnter, cnt or
 * counter and call DrawFrame directly, checking pix, or start the thread and read the frames Host
 * records. The raster tests clear the buffers and call gzpoly3, texpoly3, Shade_poly, line and
 * Circle directly.
 */
import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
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
 * What Predikat shows and does, and the rules it rests on, through an applet that the browser
 * stand-in holds and init() set up from a code base with pictures made here. Needs a display.
 */
public class PredikatTest
{
    /**
     * GREEN is the colour that line(…,64,255,0) writes (0x40, 0xff, 0x00), and the wireframe tests
     * expect it. LEFT and RIGHT fill the two halves of the tunnel picture. They carry no alpha
     * because it goes through JPEG, so near() compares them loosely.
     */
    static final int BLACK=0xff000000,GREEN=0xff40ff00,LEFT=0xc8285a,RIGHT=0x1ea0dc;
    static final int RINGS[]={0xffffffc0,0xffefefa0,0xffdfdf80,0xffcfcf60};

    /**
     * One folder for the whole class. It is made before pictures() and serves as code base and
     * document base for every test.
     */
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
        /**
         * status, frames and pixes grow in step, one entry per showStatus call, so index k in each
         * belongs to the same frame.
         */
        List<String> status=new ArrayList<>();
        List<int[]> frames=new ArrayList<>(),pixes=new ArrayList<>();
        URL shown;
        String target;
        /**
         * The number of status lines already shown when showDocument came. The hand-off test uses
         * it to place the request between two frames.
         */
        int shownAt;

        Host(Predikat p,URL base)
        {
            super(p,base);
        }

        /**
         * The applet's thread calls this once per frame. The cast means offImage must be a
         * BufferedImage. notifyAll wakes waitFrames, which waits on the same monitor.
         */
        public synchronized void showStatus(String text)
        {
            Predikat p=(Predikat)applet;
            frames.add(((BufferedImage)p.offImage).getRGB(0,0,200,200,null,0,200));
            pixes.add(p.pix.clone());
            status.add(text);
            notifyAll();
        }

        /**
         * Only records the request. The inherited version would leave the page and end the program
         * in the middle of a test.
         */
        public synchronized void showDocument(URL url,String target)
        {
            shown=url;
            this.target=target;
            shownAt=status.size();
        }

        /**
         * wait(50) releases the monitor so showStatus can add lines. The loop gives up after 5
         * seconds, and the assertion then reports how many frames arrived.
         */
        synchronized void waitFrames(int n) throws InterruptedException
        {
            long end=System.currentTimeMillis()+5000;
            while(status.size()<n&&System.currentTimeMillis()<end)wait(50);
            assertTrue("frames shown: "+status.size(),status.size()>=n);
        }
    }

    /**
     * pred1 ramps across x and pred2 down y, eight levels per pixel. Pixel (5,9) is therefore 40
     * in pred1 and 72 in pred2. GIF keeps these values exact, while the tunnel JPEG does not.
     */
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
        // The Host constructor has already shown the window, so init can make its images.
        p.init();
    }

    @After
    public void close()
    {
        // killme is set only by start. Tests that only call DrawFrame have no thread to stop.
        if(p.killme!=null)p.stop();
        host.dispose();
    }

    void clear()
    {
        Arrays.fill(p.pix,BLACK);
        // A depth far beyond the 400..3000 used below, so the first triangle drawn after clear
        // always passes the depth test.
        Arrays.fill(p.zbuffer,0xff0000);
    }

    static int count(int pixels[],IntPredicate which)
    {
        int n=0;
        for(int c:pixels)if(which.test(c))n++;
        return n;
    }

    static boolean grey(int c)
    {
        // Non-black with red, green and blue equal. Alpha is not compared.
        return c!=BLACK&&(c&0xff)==(c>>8&0xff)&&(c&0xff)==(c>>16&0xff);
    }

    static boolean near(int a,int b)
    {
        // Checks the blue, green and red bytes within 12 each and ignores alpha, leaving room for
        // JPEG loss.
        for(int s=0;s<24;s+=8)if(Math.abs((a>>s&0xff)-(b>>s&0xff))>12)return false;
        return true;
    }

    static POLY3_2 tri(int x0,int y0,int x1,int y1,int x2,int y2)
    {
        POLY3_2 t=new POLY3_2();
        t.x[0]=x0;t.y[0]=y0;t.x[1]=x1;t.y[1]=y1;t.x[2]=x2;t.y[2]=y2;
        return t;
    }

    /**
     * Sets the screen position and depth directly, without localRotate. height goes into localZ,
     * which the shading tests vary.
     */
    static point3d vertex(int x,int y,int height,int depth)
    {
        point3d v=new point3d(0,0,height);
        v.x2d=x;v.y2d=y;v.z3d=depth;
        return v;
    }

    // Start.
    @Test
    public void initLoadsTheCodeBasePicturesAndStartDrawsFrames() throws Exception
    {
        // tex is 256 wide and row-major. x=20 lies in the LEFT half and x=230 in the RIGHT half.
        assertTrue(near(LEFT,p.tex[20+100*256]));
        assertTrue(near(RIGHT,p.tex[230+100*256]));
        assertEquals(5*8,p.height1[5+9*32]);
        assertEquals(9*8,p.height2[5+9*32]);
        assertNotNull(p.song);
        // Each credit is 200x32, or 6400 pixels. It needs some opaque white text and mostly fully
        // transparent pixels.
        for(Image credit:new Image[]{p.Img2,p.Img3,p.Img4,p.Img5})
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

    // Shaded, morphing grid.
    @Test
    public void shadedGridIsGreyBrighterWhereHigherAndTurnsFromFrame76()
    {
        p.cnter=75;
        int depth=p.grid[0].point[0].z3d;
        // This first call, at cnter 75, must keep the projected depth. The second call must change
        // it.
        p.DrawFrame();
        assertEquals(depth,p.grid[0].point[0].z3d);
        assertEquals(count(p.pix,c->c!=BLACK),count(p.pix,PredikatTest::grey));
        // Grid points are row*32+column. Column 29 stands higher than column 2 on row 16 because
        // pred1 ramps in x, so its blue byte must also be brighter.
        point3d low=p.grid[0].point[16*32+2],high=p.grid[0].point[16*32+29];
        assertTrue(high.localZ>low.localZ+30);
        assertTrue((p.pix[high.x2d+high.y2d*200]&0xff)>(p.pix[low.x2d+low.y2d*200]&0xff)+50);
        p.DrawFrame();
        assertNotEquals(depth,p.grid[0].point[0].z3d);
    }

    // Textured grid, frames 130 to 189.
    @Test
    public void framesFrom130To189DrawTexelsOfTheTunnelPicture()
    {
        // Frames 130 and 189 may only hold tunnel texel colours, with over 1000 pixels from each
        // half. Frame 129 must still be all grey.
        Set<Integer> texels=new HashSet<>();
        for(int c:p.tex)texels.add(c);
        for(int frame:new int[]{129,130,189})
        {
            p.cnter=frame;
            p.DrawFrame();
            int drawn=count(p.pix,c->c!=BLACK);
            if(frame==129)assertEquals(drawn,count(p.pix,PredikatTest::grey));
            else
            {
                assertEquals(drawn,count(p.pix,texels::contains));
                assertTrue(count(p.pix,c->near(c,LEFT))>1000&&count(p.pix,c->near(c,RIGHT))>1000);
            }
        }
    }

    // Wireframe with vertex dots in frames 190 to 229, lines only at 230.
    @Test
    public void framesFrom190DrawGreenLinesWithDimmingRingsUntil229()
    {
        for(int frame:new int[]{190,229,230})
        {
            p.cnter=frame;
            p.DrawFrame();
            Set<Integer> colours=new HashSet<>();
            for(int c:p.pix)if(c!=BLACK)colours.add(c);
            assertTrue(colours.remove(GREEN));
            // The single & runs both removals. So at frame 230 both ring colours are cleared even
            // when the assertion expects them not to be found together.
            assertEquals(frame<230,colours.remove(RINGS[2])&colours.remove(RINGS[3]));
            for(int ring:RINGS)colours.remove(ring);
            // After green and all four ring colours are taken out, no other colour may remain.
            assertEquals(new HashSet<Integer>(),colours);
        }
    }

    // Shaded grid with wireframe after 230, under the credits.
    @Test
    public void after230ShadedGridWithWireframeUnderStretchingCredits() throws Exception
    {
        p.cnter=231;
        p.start();
        host.waitFrames(1);
        p.stop();
        int frame[]=host.frames.get(0);
        assertTrue(count(frame,PredikatTest::grey)>1000&&count(frame,c->c==GREEN)>1000);
        for(int band=0;band<200;band+=40)
        {
            boolean white=false;
            // Each 40-row band in columns 0..179 must contain some white credit pixel.
            for(int y=band;y<band+40;y++)for(int x=0;x<180;x++)white|=frame[x+y*200]==0xffffffff;
            assertTrue("white text in rows from "+band,white);
        }
    }

    // The inset copy from frame 101.
    @Test
    public void from101AQuarterSizeCopyOfTheFrameIsInset() throws Exception
    {
        // The first captured frame shows pix unchanged in the 50x50 corner at (150,150). The
        // second must take each corner pixel from the 4x4 block it stands for. For example, inset
        // (160,170) must match pix at x 40..43, y 80..83.
        p.cnter=99;
        p.start();
        host.waitFrames(2);
        p.stop();
        for(int k=0;k<2;k++)
        {
            int frame[]=host.frames.get(k),pix[]=host.pixes.get(k);
            boolean same=true,scaled=true;
            for(int i=0;i<50;i++)for(int j=0;j<50;j++)
            {
                int c=frame[150+i+(150+j)*200];
                same&=c==pix[150+i+(150+j)*200];
                boolean found=false;
                for(int a=0;a<4;a++)for(int b=0;b<4;b++)found|=c==pix[4*i+a+(4*j+b)*200];
                scaled&=found;
            }
            assertEquals(k==0,same);
            assertEquals(k==1,scaled);
        }
    }

    // Status.
    @Test
    public void everyFrameShowsItsCounterInTheStatusLine() throws Exception
    {
        p.start();
        host.waitFrames(3);
        // Counting starts at 1, with two spaces after the word.
        assertEquals(List.of("counter  1","counter  2","counter  3"),host.status.subList(0,3));
    }

    // Hand-off.
    @Test
    public void frame520SendsTheBrowserToPage3() throws Exception
    {
        // The three status lines then read counter 518, 519 and 520. shownAt==3 puts the page
        // request after the line for 520 and before the next one.
        p.counter=517;
        p.start();
        host.waitFrames(4);
        assertEquals(new URL(dir.getRoot().toURI().toURL(),"page3.html"),host.shown);
        assertEquals("_self",host.target);
        assertEquals(3,host.shownAt);
    }

    // Stop and restart.
    @Test
    public void stopEndsTheAnimationThreadAndStartRunsANewOne() throws Exception
    {
        p.start();
        host.waitFrames(1);
        Thread first=p.killme;
        p.stop();
        // stop must end the old thread within 2 seconds. No status line may arrive for 150 ms
        // afterwards, and start must then run a new thread.
        first.join(2000);
        assertFalse(first.isAlive());
        int shown=host.status.size();
        Thread.sleep(150);
        assertEquals(shown,host.status.size());
        p.start();
        host.waitFrames(shown+2);
        assertNotSame(first,p.killme);
    }

    @Test
    public void triangleFillsExactlyItsRowsAndSpansInAnyVertexOrder()
    {
        // Each shape is three x,y pairs, and every one of the six vertex orders is drawn. The
        // arguments after the triangle are brightness and depth per vertex, then the base colour.
        int shapes[][]={{20,30,120,50,60,150},{150,20,30,90,120,180}};
        int orders[][]={{0,1,2},{0,2,1},{1,0,2},{1,2,0},{2,0,1},{2,1,0}};
        for(int s[]:shapes)for(int o[]:orders)
        {
            clear();
            p.gzpoly3(tri(s[2*o[0]],s[2*o[0]+1],s[2*o[1]],s[2*o[1]+1],s[2*o[2]],s[2*o[2]+1]),100,500,100,500,100,500,128,128,128);
            for(int y=0;y<200;y++)
            {
                double left=999,right=-999;
                for(int e=0;e<3;e++)
                {
                    int xa=s[2*e],ya=s[2*e+1],xb=s[(2*e+2)%6],yb=s[(2*e+3)%6];
                    // The edge crosses row y when y lies between its end rows. The reference spans
                    // from the leftmost to the rightmost crossing. Pixels within 1.5 of that
                    // boundary are left unchecked to allow for rounding.
                    if((y-ya)*(y-yb)<=0)
                    {
                        double x=xa+(xb-xa)*(double)(y-ya)/(yb-ya);
                        left=Math.min(left,x);
                        right=Math.max(right,x);
                    }
                }
                for(int x=1;x<200;x++)
                {
                    boolean drawn=p.pix[x+y*200]!=BLACK;
                    if(x>left+1.5&&x<right-1.5)assertTrue("inside at "+x+","+y,drawn);
                    if(x<left-1.5||x>right+1.5)assertFalse("outside at "+x+","+y,drawn);
                }
            }
        }
    }

    @Test
    public void triangleIsSkippedOnlyWhenAllThreeVerticesLieOutside()
    {
        clear();
        // This triangle covers the whole buffer, yet all three vertices are off it, so nothing is
        // drawn. The next one has only (-50,-50) outside and must fill over 1000 pixels.
        p.Shade_poly(new polygon(vertex(-10,-10,0,500),vertex(500,-10,0,500),vertex(-10,500,0,500),128,128,128));
        assertEquals(0,count(p.pix,c->c!=BLACK));
        p.Shade_poly(new polygon(vertex(-50,-50,0,500),vertex(300,20,0,500),vertex(100,100,0,500),128,128,128));
        assertTrue(count(p.pix,c->c!=BLACK)>1000);
    }

    @Test
    public void nearerTriangleWinsAndEqualDepthKeepsTheEarlier()
    {
        clear();
        POLY3_2 t=tri(20,20,180,40,60,180);
        // Traced at (80,80), each blue value is (128+brightness)/2. The first draw gives
        // (128+0)/2=64. The nearer 400 replaces it with (128+200)/2=164. The equal 400 and the
        // farther 500 must leave 164.
        int depths[]={600,400,400,500},brightness[]={0,200,100,250},kept[]={64,164,164,164};
        for(int i=0;i<4;i++)
        {
            p.gzpoly3(t,brightness[i],depths[i],brightness[i],depths[i],brightness[i],depths[i],128,128,128);
            assertEquals(kept[i],p.pix[80+80*200]&0xff);
        }
    }

    @Test
    public void shadeIsHalfBaseColourPlusHalfOfFourTimesHeightCapped()
    {
        // With height h the brightness is 4h: h=40 gives (128+160)/2=0x90. For (255,0,100) with
        // h=10 the channels are (255+40)/2=0x93, 40/2=0x14 and (100+40)/2=0x46. h=-80 gives 0xbf,
        // which is (128+255)/2.
        int heights[]={40,-80,10},colours[][]={{128,128,128},{128,128,128},{255,0,100}},expected[]={0xff909090,0xffbfbfbf,0xff931446};
        for(int i=0;i<3;i++)
        {
            clear();
            int h=heights[i],c[]=colours[i];
            p.Shade_poly(new polygon(vertex(20,20,h,500),vertex(180,40,h,500),vertex(60,180,h,500),c[0],c[1],c[2]));
            assertEquals(Integer.toHexString(expected[i]),Integer.toHexString(p.pix[80+80*200]));
        }
    }

    @Test
    public void lineSkipsItsStartPlotsItsEndAndStaysInTheBuffer()
    {
        // From (100,100) toward each end, the drawn count equals the longer axis. For example,
        // (140,110) yields 40 pixels, with the start pixel left black and the end pixel plotted.
        int ends[][]={{140,110},{60,90},{110,140},{90,60},{130,70},{70,130}};
        for(int e[]:ends)
        {
            clear();
            p.line(100,100,e[0],e[1],64,255,0);
            assertEquals(BLACK,p.pix[100+100*200]);
            assertEquals(GREEN,p.pix[e[0]+e[1]*200]);
            assertEquals(Math.max(Math.abs(e[0]-100),Math.abs(e[1]-100)),count(p.pix,c->c==GREEN));
        }
        clear();
        // These lines run past the right edge and past the top. Only their parts inside the buffer
        // may be drawn: x>150 on rows 100..105, and x 20..22 above row 10.
        p.line(150,100,260,110,64,255,0);
        p.line(20,10,30,-40,64,255,0);
        for(int y=0;y<200;y++)for(int x=0;x<200;x++)
        {
            if(p.pix[x+y*200]==GREEN)assertTrue(x+","+y,x>150&&y>=100&&y<=105||x>=20&&x<=22&&y<10);
        }
    }

    @Test
    public void heightsBlendTheTwoMapsAndCntPingPongsBetween0And64()
    {
        p.cnt=16;
        p.DrawFrame();
        // With cnt 16 the height is (48*height1+16*height2)>>6>>2. At k=5+9*32 that is
        // (1920+1152)>>6=48, then 12.
        for(int k=0;k<32*32;k++)assertEquals(((48*(k%32)*8+16*(k/32)*8)>>6)>>2,p.grid[0].point[k].localZ);
        int last=p.cnt,low=64,high=0;
        for(int i=0;i<140;i++)
        {
            // Resetting cnter each time keeps every frame in the same phase, so only cnt's walk is
            // measured. It must move by exactly 1 per frame and reach both 0 and 64.
            p.cnter=0;
            p.DrawFrame();
            assertEquals(1,Math.abs(p.cnt-last));
            last=p.cnt;
            low=Math.min(low,last);
            high=Math.max(high,last);
        }
        assertEquals(0,low);
        assertEquals(64,high);
    }

    @Test
    public void ringOfRadius3IsAMidpointCircle()
    {
        clear();
        p.Circle(100,100,3,255,255,255,0);
        Set<Integer> expected=new HashSet<>();
        int octant[][]={{0,3},{1,3},{2,2}};
        // Mirroring (0,3), (1,3) and (2,2) across both axes and the diagonal gives 16 distinct
        // pixels, and Circle must draw exactly these.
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
        // Row y's hull entry is stored at index y+200. Every row from 10 to 100 must start at the
        // same x in both fillers.
        for(int y=10;y<=100;y++)starts[y-10]=p.poly_hullxs[y+200].x;
        p.texpoly3(t,0,0,500,0,0,500,0,0,500);
        for(int y=10;y<=100;y++)assertEquals("row "+y,p.poly_hullxs[y+200].x,starts[y-10]);
    }

    @Test
    public void flatTopTriangleKeepsItsOwnDepthOnItsTopRow()
    {
        clear();
        // This call leaves hull rows 0..30 at depth 3000. The buffers are then reset with depth
        // 2000, so the second triangle's top row 10 is drawn at x 11..50 only if it uses its own
        // depth 1000.
        p.texpoly3(tri(5,0,60,5,30,30),0,0,3000,0,0,3000,0,0,3000);
        Arrays.fill(p.pix,BLACK);
        Arrays.fill(p.zbuffer,2000);
        p.texpoly3(tri(10,10,50,10,30,40),0,0,1000,0,0,1000,0,0,1000);
        for(int x=11;x<=50;x++)assertEquals("x "+x,p.tex[0],p.pix[x+10*200]);
    }
}
