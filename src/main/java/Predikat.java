/*
 * Animates a 200x200 software-rendered scene in an applet. The scene is a 32x32 floor mesh whose
 * heights blend back and forth between two small height images. The mesh is drawn in turn as
 * depth-shaded triangles, texture-mapped triangles and a wireframe with point markers, and
 * stretching caption images follow. init loads the audio clip, texture, height maps and captions
 * and builds the mesh through LoadData; start then launches run, which each frame calls DrawFrame
 * to clear and refill the shared pix and zbuffer arrays, composes the result into an off-screen
 * image and copies it to the screen. The triangle fillers gzpoly3 and texpoly3 first record every
 * edge row by row in the poly_hullxs and poly_hullxe tables and then fill the rows between them,
 * so a triangle's edges are fully written before its rows are read. After 520 frames the applet
 * shows another page in the same window, and stop ends the thread.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements Runnable so that run can drive the animation on the thread created in start; the
 * buffers and counters below are shared between init, that thread and the AWT paint calls.
 */
public class Predikat extends Applet implements Runnable
{
    int i; 
    int i1;
    int x,y,color;
    /**
     * counter counts frames shown by run and triggers the page change when it reaches 520.
     */
    int timer,counter;
    /**
     * pix holds the frame as packed ARGB ints and zbuffer one depth per pixel, both indexed
     * x+y*picxsize. height1 and height2 are the 32x32 source height maps, heights is their
     * per-frame blend and tex is the 256x256 texture. scnt holds caption angles in degrees, and sx
     * and sy hold the caption sizes derived from them.
     */
    int pix[],heights[],zbuffer[],height2[],height1[],scnt[]=new int[10],sx[]=new int[10],sy[]=new int[10],tex[];
    /**
     * cnt is the height-map blend weight that bounces between 0 and 64; cnter counts frames
     * rendered by DrawFrame and selects the drawing stage.
     */
    int cnt,cnt2,cnter,cypos,ocnt,dcnt,acnt;
    Image Img,Img1,Img2,Img3,Img4,Img5;
    int frameNumber= -1;
    viewPoint camera=new viewPoint(4);
    SinCos sincos = new SinCos();
    /**
     * Feeds pix to Img; init reassigns it while it builds the caption images and points it back at
     * pix at the end.
     */
    MemoryImageSource source;
    Toolkit t=getToolkit();
    Thread killme;
    PixelGrabber grab;
    Dimension offDimension;
    Image offImage;
    Graphics offGraphics;
    MediaTracker tracer=new MediaTracker(this);
    /**
     * Frame period in milliseconds, set from fps in init (1000/30 = 33).
     */
    int delay;
    /**
     * Direction of cnt in DrawFrame: true counts up, false counts down.
     */
    boolean pos=true;

    /**
     * Frame size in pixels, set to 200 in init before any buffer is allocated; every pixel bounds
     * test in the drawing routines compares against these.
     */
    int picxsize,picysize;
    int cnt1=1,partnr;   //part number.
    int nroflights=1;
    Color c = new Color(0f,0f,0f);
    /**
     * Sine and cosine for each whole degree 0..359, filled in init; run indexes them with scnt
     * angles that % 360 keeps in that range.
     */
    double []Stab = new double[360];
    double []Ctab = new double[360];
    point3d origin = new point3d(100,-100,0);
    obj3d object1[]=new obj3d[40];
    obj3d grid[]=new obj3d[1];
    /**
     * Per-row start and end edge records for the triangle fillers. Row y is stored at index y+200,
     * and writes are guarded so only rows -199 through picysize-1 are stored; init fills both
     * arrays with fresh PL objects.
     */
    PL poly_hullxs[] = new PL[4000]; 
    PL poly_hullxe[] = new PL[4000];
    POLY3_2 p1 = new POLY3_2();
    AudioClip song;
    URL url;
    int display=1;
    /**
     * Integer dot product of the rotated coordinates of two points, used by Line_poly with a
     * vertex normal and a light.
     */
    int dotProduct(point3d _x1,point3d _x2){return(_x1.rotoX*_x2.rotoX+_x1.rotoY*_x2.rotoY+_x1.rotoZ*_x2.rotoZ);}
	///////////////////////////////////////////////////////////////////////////
	//              Gouraud-Z Polygon renderer.
	///////////////////////////////////////////////////////////////////////////
	void gzpoly3(POLY3_2 poly,int px1,int pz1,int px2,int pz2,int px3,int pz3,int R,int G,int B){
            // Fills one screen triangle with brightness (px1..px3) and depth (pz1..pz3)
            // interpolated from its vertices, testing and writing zbuffer. Each of the three edges
            // is walked row by row into poly_hullxs (start x) or poly_hullxe (end x), and then
            // each row is filled from start to end inclusive. R, G and B are the base colour,
            // averaged with the interpolated brightness. Vertices may arrive in any order: the
            // sort only decides which table each edge goes to.
            int order[]=new int[3],t;	
                               //Order of vertices in ascending Y order
            int page=0;
            // Three compare-and-swap steps sort the vertex indices by y, so that order[0] is the
            // top (smallest y) and order[2] the bottom. Example: for y = {50,10,30} the first step
            // gives {1,0,2}; y[0]=50 > y[2]=30 swaps this to {1,2,0}; 10 < 30 needs no further
            // swap.
            order[2]=2;
            if(poly.y[0] < poly.y[1]){order[0]=0;order[1]=1;}else{order[0]=1;order[1]=0;}
	    if(poly.y[order[1]]>poly.y[order[2]]){t=order[2];order[2]=order[1];order[1]=t;}
            if(poly.y[order[0]]>poly.y[order[1]]){t=order[0];order[0]=order[1];order[1]=t;}
            int y1=poly.y[order[0]];
            int y2=poly.y[order[2]];
                     //Slopes from the lowest vertex to the middle one and to the highest one.
            int retning = (((poly.x[order[1]]-poly.x[order[0]])<<16)/(poly.y[order[1]]-poly.y[order[0]]+1));
            int retning2 =(((poly.x[order[2]]-poly.x[order[0]])<<16)/(poly.y[order[2]]-poly.y[order[0]]+1));  
		
            // order[0]*3+order[2] identifies the top and bottom vertices. The edge joining them
            // spans the whole height and gets the opposite bit from the two edges through the
            // middle vertex. Example: top 0 and bottom 2 give case 2, page 3 (binary 011), so edge
            // 2-0 goes to the start hull and edges 0-1 and 1-2 go to the end hull. Cases 0, 4 and
            // 8 cannot occur because top and bottom are different vertices.
            switch(order[0]*3+order[2]){     //Bit n of page tells whether edge n goes
                case 1:page=6;break;        //into the start hull (0) or the end hull (1).
		case 2:page=3;break;
		case 3:page=6;break;
		case 5:page=5;break;
		case 6:page=3;break;
		case 7:page=5;break;
            }
            // The defaults put the long edge in the start hull, which holds while its slope
            // retning2 does not exceed retning. Otherwise 255-page flips the three low bits, so 6
            // becomes 249 (low bits 001) and the long edge moves to the end hull. Bits above the
            // third are never read.
            if(retning2>retning){page=255-page;}

            // Edge from vertex 0 to vertex 1.
            int dx01 = poly.x[1]-poly.x[0];
            // When the row count is 0 the edge is horizontal: only its first vertex is stored and
            // no step is divided by it.
            int rows01 = Math.abs(poly.y[1]-poly.y[0]);
            // Each edge is walked from its own first vertex, which may lie above or below the
            // second, so dy is signed and every row between the two ends is written, both ends
            // included. x, brightness and depth carry 8 fractional bits (value<<8). Rows outside
            // -199..picysize-1 are skipped.
            if((page&1)==0)
            {
                int y=poly.y[0];
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = poly.x[0];
                int u=px1<<8;
                int z=pz1<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=z;
                if(rows01>0)
                {
                    // Example: an edge from x=10 to x=20 over 4 rows gives xstep = (10<<8)/4 =
                    // 640, or 2.5 pixels per row; xpos>>8 then stores 12, 15, 17 and 20.
                    int xstep = (dx01<<8)/rows01;    // step along y 
                    int dy;
                    if(poly.y[1]>poly.y[0])dy=1;else dy=-1;
                    int xpos=poly.x[0]<<8;
                    int ustep = ((px2-px1)<<8)/rows01;// value steps per row
                    int zstep = ((pz2-pz1)<<8)/rows01;
                    while(y!=poly.y[1])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = xpos>>8;
                        u=u+ustep;
                        z=z+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=z;
                    }
                }

            }
            else
            {
                // Same walk as the branch above, written into the end hull.
                int y=poly.y[0];
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = poly.x[0];
                int u=px1<<8;
                int z=pz1<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=z;
                if(rows01>0)
                {
                    int xstep = (dx01<<8)/rows01;
                    int dy;
                    if(poly.y[1]>poly.y[0])dy=1;else dy=-1;
                    int xpos=poly.x[0]<<8;
                    int ustep = ((px2-px1)<<8)/rows01;
                    int zstep = ((pz2-pz1)<<8)/rows01;
                    while(y!=poly.y[1])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = xpos>>8;
                        u=u+ustep;
                        z=z+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=z;
                    }

                }

            }
            // Edge from vertex 1 to vertex 2.
            int dx12 = poly.x[2]-poly.x[1];
            // Where two edges in the same hull meet at a vertex row, the edge walked later
            // overwrites that row, because the truncated steps may not land exactly on the vertex
            // x; the edges are always processed in the order 0-1, 1-2, 2-0.
            int rows12=Math.abs(poly.y[2]-poly.y[1]);

            if((page&2)==0)
            {
                int y=poly.y[1];
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = poly.x[1];
                int u=px2<<8;
                int z=pz2<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=z;
                if(rows12>0)
                {
                    int xstep = (dx12<<8)/rows12;
                    int dy;
                    if(poly.y[2]>poly.y[1])dy=1;else dy=-1;
                    int xpos=poly.x[1]<<8;
                    int ustep = ((px3-px2)<<8)/rows12;            // value steps per row
                    int zstep = ((pz3-pz2)<<8)/rows12;
                    while(y!=poly.y[2])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = xpos>>8;
                        u=u+ustep;
                        z=z+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;                
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=z;
                    }
                }

            }
            else
            {

                int y=poly.y[1];
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = poly.x[1];
                int u=px2<<8;
                int z=pz2<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=z;

                if(rows12>0)
                {
                    int xstep = (dx12<<8)/rows12;
                    int dy;
                    if(poly.y[2]>poly.y[1])dy=1;else dy=-1;

                    int xpos=poly.x[1]<<8;
                    int ustep = ((px3-px2)<<8)/rows12;
                    int zstep = ((pz3-pz2)<<8)/rows12;
                    
                    while(y!=poly.y[2])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = xpos>>8;
                        u=u+ustep;
                        z=z+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=z;
                    }

                }

            }
            // Edge from vertex 2 back to vertex 0.
            int dx20 = poly.x[0]-poly.x[2];
            int rows20 = Math.abs(poly.y[0]-poly.y[2]);
	
            if((page&4)==0)
            {
                int y=poly.y[2];
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = poly.x[2];

                int u=px3<<8;
                int z=pz3<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=z;
                if(rows20>0)
                {
                    int xstep = (dx20<<8)/rows20;
                    int dy;
                    if(poly.y[0]>poly.y[2])dy=1;else dy=-1;
                    int xpos=poly.x[2]<<8;
                    int ustep = ((px1-px3)<<8)/rows20; 
                    int zstep = ((pz1-pz3)<<8)/rows20;
            
                    while(y!=poly.y[0])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = xpos>>8;
                        u=u+ustep;
                        z=z+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=z;
                    }
                }
            }
            else
            {
                int y=poly.y[2];
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = poly.x[2];

                int u=px3<<8;
                int z=pz3<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=z;
                if(rows20>0)
                {
                    int xstep = (dx20<<8)/rows20;
                    int dy;
                    if(poly.y[0]>poly.y[2])dy=1;else dy=-1;
                    int xpos=poly.x[2]<<8;
                    int ustep = ((px1-px3)<<8)/rows20;
                    int zstep = ((pz1-pz3)<<8)/rows20;
        
                    while(y!=poly.y[0])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = xpos>>8;
                        u=u+ustep;
                        z=z+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=z;
                    }
                }

            }
//////////////////////////////////////////////////////////////////////////
//                        ACTUAL DRAWING ROUTINE
///////////////////////////////////////////////////////////////////////////          
            for(int y=y1;y<=y2;y++){
                // Rows from the top vertex to the bottom vertex are filled. Addition binds tighter
                // than the shift, so 127 is added to the 8-bit fraction before it is widened to 16
                // bits. This bias of 127/256, just under one half, makes the later >>16 round up
                // any fraction above one half instead of truncating it.
                if(y>0&&y<picysize+100){
                    int offs=y*picxsize;
                    int u=poly_hullxs[y+200].mapx+127<<8;
                    int z=poly_hullxs[y+200].mapy+127<<8;
                    int len=poly_hullxe[y+200].x-poly_hullxs[y+200].x;
                    int du,dz;
                    if(len>0)
                    {
                        // The subtraction also happens before <<8, so du and dz are per-pixel
                        // steps with 16 fractional bits. A zero-width span skips the division and
                        // draws one pixel with the start values. If the end x lies left of the
                        // start x, the loop below draws nothing.
                        du=(poly_hullxe[y+200].mapx-poly_hullxs[y+200].mapx<<8)/len;
                        dz=(poly_hullxe[y+200].mapy-poly_hullxs[y+200].mapy<<8)/len;
                    }
                    else{du=0;dz=0;}
                    for(int x=poly_hullxs[y+200].x;x<=poly_hullxe[y+200].x;x++){
                        // Pixels in column 0, in row 0 or off the buffer are skipped. A pixel is
                        // drawn only when its depth is strictly less than the stored depth, so the
                        // nearer (smaller) value wins and an equal depth keeps the triangle drawn
                        // earlier.
                        if(x>0&&x<picxsize&&y>0&&y<picysize&&z>>16<zbuffer[x+offs]){
                            int shade=u>>16;
                            if(shade>255)shade=255;
                            // Half base colour plus half interpolated brightness.
                            int r=(R>>1)+(shade>>1);
                            int g=(G>>1)+(shade>>1);
                            int b=(B>>1)+(shade>>1);
                            if(r>255)r=255;
                            if(g>255)g=255;
                            if(b>255)b=255;
                            // Packed as opaque ARGB, the layout that MemoryImageSource reads with
                            // its default colour model.
                            pix[x+offs]=(255 << 24) + (r << 16) + (g << 8) + b;
                            zbuffer[x+offs]=z>>16;
                        }
                        u=u+du;    //Calc brightness in polygon.
                        z=z+dz;    //Calc z-variable in polygon.
                    }
                }

            }
        }
    /**
     * Copies a mesh triangle's projected 2D vertices into a POLY3_2 and fills it with gzpoly3. The
     * else-if chain counts each vertex at most once as off-screen, and the triangle is dropped
     * only when all three vertices are off-screen. Each vertex's brightness is the polygon colour
     * value plus four times its absolute local height, that term capped at 255 (a height of 40
     * adds 160); z3d serves as the depth.
     */
    public void Shade_poly(polygon _p1)
    {
        POLY3_2 poly1 = new POLY3_2();
        poly1.x[0]=_p1.p1.x2d;
        poly1.y[0]=_p1.p1.y2d;
        poly1.x[1]=_p1.p2.x2d;
        poly1.y[1]=_p1.p2.y2d;
        poly1.x[2]=_p1.p3.x2d;
        poly1.y[2]=_p1.p3.y2d;
        int outside=0;
        for(int i=0;i<3;i++)
        {
            if(poly1.x[i]<0)outside++;
            else if(poly1.x[i]>picxsize)outside++;
            else if(poly1.y[i]<0)outside++;
            else if(poly1.y[i]>picysize)outside++;
        }
        if(outside<3)
        {
            int col1=Math.abs(_p1.p1.localZ)<<2;
            int col2=Math.abs(_p1.p2.localZ)<<2;
            int col3=Math.abs(_p1.p3.localZ)<<2;
            if(col1>255)col1=255;
            if(col2>255)col2=255;
            if(col3>255)col3=255;
            gzpoly3(poly1,_p1.color+col1,_p1.p1.z3d,_p1.color+col2,_p1.p2.z3d,_p1.color+col3,_p1.p3.z3d,_p1.red,_p1.green,_p1.blue);
        }


    }
    /**
     * Steps from (x1,y1) to (x2,y2) along the longer axis. The start point itself is not
     * plotted. Pixels outside the buffer are skipped, and there is no depth test.
     */
    public void line(int x1,int y1,int x2,int y2,int R,int G,int B)
    {
         int x = x2 - x1; int y = y2 - y1;
         if(x < 0) x *= -1;
         if(y <= 0) y *= -1;

         // numerator is the Bresenham decision value and starts at twice the shorter extent minus
         // the longer. Each step moves one pixel along the longer axis. While numerator is not
         // positive it adds shortest2; otherwise the step also moves along the shorter axis.
         // Example: (0,0) to (4,2) gives numerator 0, 4, 0, 4 and plots (1,0), (2,1), (3,1),
         // (4,2).
         int numerator;
         if(x > y) numerator = y*2 - x; else numerator = x*2 - y;
         int shortest2;              // doubled length of the shorter axis
         if(x > y) shortest2 = y*2; else shortest2 = x*2;
         int xpos = x1;
         int ypos = y1;
        // diagonalStep is 2*(y-x). It is negative for x-major lines, where it is added, and
        // positive for y-major lines, where it is subtracted, so a diagonal step always changes
        // numerator by 2*(short-long).
        int diagonalStep = (y - x) * 2;
        // x>=y covers x-major lines and exact diagonals. When both extents are 0, neither loop
        // runs and nothing is drawn.
        if(x>=y){
            if(x1<x2){
                while (xpos < x2)
                 {
                      if (numerator <= 0)
                      {
                           numerator +=  shortest2;
                           xpos++;
                      }
                      else
                      {
                          numerator += diagonalStep;
                           xpos++;
                          
                          if(y1<y2)ypos++;
                          else ypos--;
                      }
                      // This bounds test admits row and column 0, unlike the triangle and circle
                      // routines.
                      if(xpos>=0&&xpos<picxsize&&ypos>=0&&ypos<picysize)
                      {
                          pix[xpos+ypos*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                         B;// blue;
                      }
                }}
                if(x1>x2){ while (xpos > x2)
                 {
                      if (numerator <= 0)
                      {
                           numerator +=  shortest2;
                           xpos--;
                      }
                      else
                      {
                          numerator += diagonalStep;
                           xpos--;
                          
                          if(y1<y2)ypos++;
                          else ypos--;
                      }
                      if(xpos>=0&&xpos<picxsize&&ypos>=0&&ypos<picysize)
                      {
                          pix[xpos+ypos*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                         B;// blue;
                      }
                }}}


        // y-major lines step ypos toward y2 and move xpos one pixel left or right on each diagonal
        // step, depending on whether x1 lies right of x2.
        if(y>x){
             if(ypos<y2){
                while (ypos < y2)
                {
                    if (numerator <= 0)
                    {
                          numerator +=  shortest2;
                          ypos++;
                    }
                    else
                    {
                        numerator -= diagonalStep;
                        ypos++;
                        
                        if(x1>x2)xpos--;
                        else xpos++;
                    }
                    if(xpos>=0&&xpos<picxsize&&ypos>=0&&ypos<picysize)
              {
                  pix[xpos+ypos*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                         B;// blue;
              }
                }
            }
        if(ypos>y2){
            while (ypos > y2)
                {
                     if (numerator <= 0)
                    {
                          numerator +=  shortest2;
                          ypos--;
                    }
                    else
                    {
                        numerator -= diagonalStep;
                        ypos--;
                        if(x1>x2)xpos--;
                        else xpos++;
                    }
                    if(xpos>=0&&xpos<picxsize&&ypos>=0&&ypos<picysize)
              {
                  pix[xpos+ypos*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                         B;// blue;
              }
                }
            return;
            }
            }
         }

    /**
     * Draws a mesh triangle as wireframe when at least one vertex is on screen, using the same
     * off-screen count as Shade_poly. Only the two edges from the first vertex are drawn, in one
     * fixed colour. Because of how LoadData winds each cell's two triangles, these edges are the
     * cell's four row and column sides, so the floor appears as a square lattice without
     * diagonals.
     */
    public void Line_poly(polygon _p1)
    {
        POLY3_2 poly1 = new POLY3_2();
        poly1.x[0]=_p1.p1.x2d;
        poly1.y[0]=_p1.p1.y2d;
        poly1.x[1]=_p1.p2.x2d;
        poly1.y[1]=_p1.p2.y2d;
        poly1.x[2]=_p1.p3.x2d;
        poly1.y[2]=_p1.p3.y2d;
        int outside=0;
        for(int i=0;i<3;i++)
        {
            if(poly1.x[i]<0)outside++;
            else if(poly1.x[i]>picxsize)outside++;
            else if(poly1.y[i]<0)outside++;
            else if(poly1.y[i]>picysize)outside++;
        }
        if(outside<3)
        {
            int col1=0;
            int col2=0;
            int col3=0;
            _p1.p1.normal.calcLength();
            _p1.p2.normal.calcLength();
            _p1.p3.normal.calcLength();
            double spot1 = (1+_p1.p1.normal.length);
            double spot2 = (1+_p1.p2.normal.length);
            double spot3 = (1+_p1.p3.normal.length);
            for(int i=0;i<nroflights;i++)
            {
                int dotProduct_spot1=(int)((dotProduct(_p1.p1.normal,camera.lights[i])<<8)/(camera.lights[i].length*spot1));
                int dotProduct_spot2=(int)((dotProduct(_p1.p2.normal,camera.lights[i])<<8)/(camera.lights[i].length*spot2));
                int dotProduct_spot3=(int)((dotProduct(_p1.p3.normal,camera.lights[i])<<8)/(camera.lights[i].length*spot3));
                if(dotProduct_spot1>0)col1=col1+dotProduct_spot1;
                if(dotProduct_spot2>0)col2=col2+dotProduct_spot2;
                if(dotProduct_spot3>0)col3=col3+dotProduct_spot3;
            }
            if(col1>255)col1=255;
            if(col2>255)col2=255;
            if(col3>255)col3=255;
            line(poly1.x[0],poly1.y[0],poly1.x[1],poly1.y[1],64,255,
             0);
            line(poly1.x[0],poly1.y[0],poly1.x[2],poly1.y[2],64,255,
             0);
        }
    }
    /**
     * Marks a projected mesh point with nested circles of radius 0 to 3, each drawn at x and again
     * at x+1 and depth-tested against the point's z3d. The colour darkens with the radius; radius
     * 3, for example, gives (207,207,96).
     */
    public void CirP(point3d _p1)
    {
            int x2d = _p1.x2d;
            int y2d = _p1.y2d;
            for(int j=0;j<4;j++)
            {
                Circle(x2d,y2d,j,255-(j<<4),255-(j<<4),192-(j<<5),_p1.z3d);
                Circle(x2d+1,y2d,j,255-(j<<4),255-(j<<4),192-(j<<5),_p1.z3d);
            }
    }
    /**
     * Builds grid[0] as a 32x32 lattice of points 6.25 units apart, starting at -100 in x and y;
     * the int casts truncate, so the last row sits at -100+193 = 93. Point index is row*32+column.
     * Each of the 31x31 cells gets two triangles, 1922 in all, each grey 128. Normals are computed
     * once the polygons exist; then the mesh is rotated and each point gets texture coordinates.
     */
    public void LoadData()
    {
       grid = new obj3d[2]; 
       // Floor.
       
        grid[0] = new obj3d(0,0,1024,2500,5200);
        
        for(int i=0;i<32;i++)
        {
            for(int i1=0;i1<32;i1++)
            {
                // i1 is the column (x) and i the row (y); DrawFrame depends on this order when it
                // copies heights[x+(y<<5)] into point[x+(y<<5)].
                grid[0].addLocalPoint(-100+(int)(i1*6.25f),-100+(int)(i*6.25),0);
                
            }
            
        }
        for(int i=0;i<31;i++)
        {
            for(int i1=0;i1<31;i1++)
            {
                // For a cell whose top-left point is a = i*32+i1, a+1 is the right neighbour, a+32
                // the point below and a+33 the diagonal one. The triangles (a, a+1, a+32) and
                // (a+33, a+32, a+1) share the edge from a+1 to a+32.
                grid[0].addLocalPoly(i*32+i1,i*32+i1+1,i*32+i1+32,128,128,128);
                grid[0].addLocalPoly(i*32+i1+33,i*32+i1+32,i*32+i1+1,128,128,128);
                
            }
            
        }
       
       grid[0].setGNormals();
       grid[0].localRotate(180,0,0,sincos);
       // The point's local x and y, shifted by 100, are scaled by 1.275: an offset of 0 maps to
       // texel 0 and 193 maps to 246, inside the 256x256 tex that texpoly3 reads.
       for(int i=0;i<grid[0].numPoints;i++)grid[0].point[i].setTexCords((int)((grid[0].point[i].localX+100)*1.275f),(int)((grid[0].point[i].localY+100)*1.275f));
        
        
    }
    /**
     * Fills a triangle with texture mapping from tex, interpolated linearly in screen space. It
     * uses the same y sort, hull choice and edge walk as gzpoly3, but each edge carries texture u
     * (px1..px3), texture v (pz1..pz3) and depth (z_1..z_3) in the mapx, mapy and mapz fields, and
     * each pixel copies a texel instead of shading. Depth is tested and written as in gzpoly3, so
     * textured and shaded triangles hide each other the same way.
     */
    void texpoly3(POLY3_2 poly,int px1,int pz1,int z_1,int px2,int pz2,int z_2,int px3,int pz3,int z_3){
            int order[]=new int[3],t;	
                               //Order of vertices in ascending Y order
            int page=0;
            order[2]=2;
            if(poly.y[0] < poly.y[1]){order[0]=0;order[1]=1;}else{order[0]=1;order[1]=0;}
	    if(poly.y[order[1]]>poly.y[order[2]]){t=order[2];order[2]=order[1];order[1]=t;}
            if(poly.y[order[0]]>poly.y[order[1]]){t=order[0];order[0]=order[1];order[1]=t;}
            int y1=poly.y[order[0]];
            int y2=poly.y[order[2]];
                     //Slopes from the lowest vertex to the middle one and to the highest one.
            int retning = (((poly.x[order[1]]-poly.x[order[0]])<<16)/(poly.y[order[1]]-poly.y[order[0]]+1));
            int retning2 =(((poly.x[order[2]]-poly.x[order[0]])<<16)/(poly.y[order[2]]-poly.y[order[0]]+1));  
		
            switch(order[0]*3+order[2]){     //Bit n of page tells whether edge n goes
                case 1:page=6;break;        //into the start hull (0) or the end hull (1).
		case 2:page=3;break;
		case 3:page=6;break;
		case 5:page=5;break;
		case 6:page=3;break;
		case 7:page=5;break;
            }
            if(retning2>retning){page=255-page;}

            // Edge from vertex 0 to vertex 1.
	    int dx01 = poly.x[1]-poly.x[0];
            int rows01=Math.abs(poly.y[1]-poly.y[0]);

            // Each walk stores x, u, v and depth, each with 8 fractional bits, for every row
            // between the edge's endpoints; rows outside -199..picysize-1 are skipped.
            if((page&1)==0)
            {
                int y=poly.y[0];
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = poly.x[0];
                int u=px1<<8;
                int v=pz1<<8;
                int z0=z_1<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=v;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapz=z0;
                if(rows01>0)
                {
                    int xstep = (dx01<<8)/rows01;    // step along y 
                    int dy;
                    if(poly.y[1]>poly.y[0])dy=1;else dy=-1;
                    int xpos=poly.x[0]<<8;
                    int ustep = ((px2-px1)<<8)/rows01;// value steps per row
                    int vstep = ((pz2-pz1)<<8)/rows01;
                    int zstep = ((z_2-z_1)<<8)/rows01;
                    while(y!=poly.y[1])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = xpos>>8;
                        u=u+ustep;
                        v=v+vstep;
                        z0+=zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=v;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapz=z0;
                    }
                }

            }
            else
            {
                int y=poly.y[0];
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = poly.x[0];
                int u=px1<<8;
                int v=pz1<<8;
                int z0=z_1<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=v;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapz=z0;
                if(rows01>0)
                {
                    int xstep = (dx01<<8)/rows01;
                    int dy;
                    if(poly.y[1]>poly.y[0])dy=1;else dy=-1;
                    int xpos=poly.x[0]<<8;
                    int ustep = ((px2-px1)<<8)/rows01;
                    int vstep = ((pz2-pz1)<<8)/rows01;
                    int zstep = ((z_2-z_1)<<8)/rows01;
                    while(y!=poly.y[1])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = xpos>>8;
                        u=u+ustep;
                        v=v+vstep;
                        z0+=zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=v;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapz=z0;
                    }

                }

            }
            // Edge from vertex 1 to vertex 2.
            int dx12 = poly.x[2]-poly.x[1];
            int rows12=Math.abs(poly.y[2]-poly.y[1]);

            if((page&2)==0)
            {
                int y=poly.y[1];
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = poly.x[1];
                int u=px2<<8;
                int v=pz2<<8;
                int z0=z_2<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=v;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapz=z0;
                if(rows12>0)
                {
                    int xstep = (dx12<<8)/rows12;
                    int dy;
                    if(poly.y[2]>poly.y[1])dy=1;else dy=-1;
                    int xpos=poly.x[1]<<8;
                    int ustep = ((px3-px2)<<8)/rows12;            // value steps per row
                    int vstep = ((pz3-pz2)<<8)/rows12;
                    int zstep = ((z_3-z_2)<<8)/rows12;
                    while(y!=poly.y[2])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = xpos>>8;
                        u=u+ustep;
                        v=v+vstep;
                        z0+=zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;                
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=v;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapz=z0;
                    }
                }

            }
            else
            {

                int y=poly.y[1];
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = poly.x[1];
                int u=px2<<8;
                int v=pz2<<8;
                int z0=z_2<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=v;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapz=z0;

                if(rows12>0)
                {
                    int xstep = (dx12<<8)/rows12;
                    int dy;
                    if(poly.y[2]>poly.y[1])dy=1;else dy=-1;

                    int xpos=poly.x[1]<<8;
                    int ustep = ((px3-px2)<<8)/rows12;
                    int vstep = ((pz3-pz2)<<8)/rows12;
                    int zstep = ((z_3-z_2)<<8)/rows12;
                    while(y!=poly.y[2])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = xpos>>8;
                        u=u+ustep;
                        v=v+vstep;
                        z0+=zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=v;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapz=z0;
                    }

                }

            }
            // Edge from vertex 2 back to vertex 0.
            int dx20 = poly.x[0]-poly.x[2];
            int rows20 = Math.abs(poly.y[0]-poly.y[2]);
	
            if((page&4)==0)
            {
                int y=poly.y[2];
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = poly.x[2];

                int u=px3<<8;
                int v=pz3<<8;
                int z0=z_3<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=v;
                if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapz=z0;
                if(rows20>0)
                {
                    int xstep = (dx20<<8)/rows20;
                    int dy;
                    if(poly.y[0]>poly.y[2])dy=1;else dy=-1;
                    int xpos=poly.x[2]<<8;
                    int ustep = ((px1-px3)<<8)/rows20; 
                    int vstep = ((pz1-pz3)<<8)/rows20;
                    int zstep = ((z_1-z_3)<<8)/rows20;
            
                    while(y!=poly.y[0])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].x = xpos>>8;
                        u=u+ustep;
                        v=v+vstep;
                        z0=z0+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapy=v;
                        if(y+200>0&&y+200<picysize+200)poly_hullxs[y+200].mapz=z0;
                    }
                }
            }
            else
            {
                int y=poly.y[2];
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = poly.x[2];

                int u=px3<<8;
                int v=pz3<<8;
                int z0=z_3<<8;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=v;
                if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapz=z0;
                if(rows20>0)
                {
                    int xstep = (dx20<<8)/rows20;
                    int dy;
                    if(poly.y[0]>poly.y[2])dy=1;else dy=-1;
                    int xpos=poly.x[2]<<8;
                    int ustep = ((px1-px3)<<8)/rows20;
                    int vstep = ((pz1-pz3)<<8)/rows20;
                    int zstep = ((z_1-z_3)<<8)/rows20;
                    while(y!=poly.y[0])
                    {
                        y=y+dy;
                        xpos=xpos+xstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].x = xpos>>8;
                        u=u+ustep;
                        v=v+vstep;
                        z0=z0+zstep;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapx=u;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapy=v;
                        if(y+200>0&&y+200<picysize+200)poly_hullxe[y+200].mapz=z0;
                    }
                }

            }
//////////////////////////////////////////////////////////////////////////
//                        ACTUAL DRAWING ROUTINE
///////////////////////////////////////////////////////////////////////////          
            for(int y=y1;y<=y2;y++){
                if(y>0&&y<picysize+100){
                    int offs=y*picxsize;
                    // The same 127 bias as in gzpoly3 is added before widening to 16 fractional
                    // bits, so >>16 rounds fractions above one half up.
                    int u=poly_hullxs[y+200].mapx+127<<8;
                    int v=poly_hullxs[y+200].mapy+127<<8;
                    int z=poly_hullxs[y+200].mapz+127<<8;
                    int len=poly_hullxe[y+200].x-poly_hullxs[y+200].x;
                    int du,dv,dz;
                    if(len>0)
                    {
                        du=(poly_hullxe[y+200].mapx-poly_hullxs[y+200].mapx<<8)/len;
                        dv=(poly_hullxe[y+200].mapy-poly_hullxs[y+200].mapy<<8)/len;
                        dz=(poly_hullxe[y+200].mapz-poly_hullxs[y+200].mapz<<8)/len;
                    }
                    else{du=0;dv=0;dz=0;}
                    for(int x=poly_hullxs[y+200].x;x<=poly_hullxe[y+200].x;x++){
                        if(x>0&&x<picxsize&&y>0&&y<picysize&&z>>16<zbuffer[x+offs]){
                            // The texel index is u + v*256, so u>>16 and v>>16 must stay within
                            // 0..255 to land inside the 65536-entry tex. The texel's packed value,
                            // alpha included, is copied unchanged.
                            pix[x+offs]=tex[(u>>16)+((v>>16)<<8)];
                            zbuffer[x+offs] = z>>16;
                        }
                        u=u+du;    //Calc x-variable in polygon (u).
                        v=v+dv;    //Calc y-variable in polygon (v).
                        z=z+dz;    //Calc z-variable in polygon (z).

                    }
                }

            }
        }
    /**
     * Midpoint circle of the given radius around (x0,y0). It traces one octant from the top point
     * (0,radius) while tx<ty and plots each point in all eight symmetric positions, skipping row
     * 0, column 0 and anything off the buffer. Each pixel is tested against zbuffer with zdepth,
     * but zbuffer is not updated, so circles are hidden by nearer triangles but never hide what is
     * drawn after them. Radius 0 plots only the centre.
     */
    public void Circle(int x0, int y0, int radius,int R,int G,int B,int zdepth){
      int tx = 0, ty = radius, d = 1 - radius;
      if(x0+tx>0&&x0+tx<picxsize&&y0+ty>0&&y0+ty<picysize&&zdepth<zbuffer[x0+tx+(y0+ty)*picxsize])
      pix[x0+tx+(y0+ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                         B;// blue;

      if(x0-tx>0&&x0-tx<picxsize&&y0+ty>0&&y0+ty<picysize&&zdepth<zbuffer[x0-tx+(y0+ty)*picxsize])
      pix[x0-tx+(y0+ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0+tx>0&&x0+tx<picxsize&&y0-ty>0&&y0-ty<picysize&&zdepth<zbuffer[x0+tx+(y0-ty)*picxsize])
      pix[x0+tx+(y0-ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                        B;// blue;
      if(x0-tx>0&&x0-tx<picxsize&&y0-ty>0&&y0-ty<picysize&&zdepth<zbuffer[x0-tx+(y0-ty)*picxsize])
      pix[x0-tx+(y0-ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0+ty>0&&x0+ty<picxsize&&y0+tx>0&&y0+tx<picysize&&zdepth<zbuffer[x0+ty+(y0+tx)*picxsize])
      pix[x0+ty+(y0+tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0-ty>0&&x0-ty<picxsize&&y0+tx>0&&y0+tx<picysize&&zdepth<zbuffer[x0-ty+(y0+tx)*picxsize])
      pix[x0-ty+(y0+tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0+ty>0&&x0+ty<picxsize&&y0-tx>0&&y0-tx<picysize&&zdepth<zbuffer[x0+ty+(y0-tx)*picxsize])
      pix[x0+ty+(y0-tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0-ty>0&&x0-ty<picxsize&&y0-tx>0&&y0-tx<picysize&&zdepth<zbuffer[x0-ty+(y0-tx)*picxsize])
      pix[x0-ty+(y0-tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;

      // d starts at 1-radius. A negative d keeps ty; otherwise ty drops by one. Example, radius 3:
      // d=-2 steps to (1,3) and d becomes 1, the next step goes to (2,2) with d=2, and the loop
      // ends because tx is no longer below ty.
      while(tx < ty){
        if(d < 0){ // step east
          ++tx;
        } else{ // step south-east
          ++tx;
          --ty;
        }

      int dNext;
      if(d < 0) dNext = d + 2*tx + 1;
      else dNext = d + 2*(tx-ty) + 1;

      if(x0+tx>0&&x0+tx<picxsize&&y0+ty>0&&y0+ty<picysize&&zdepth<zbuffer[x0+tx+(y0+ty)*picxsize])
      pix[x0+tx+(y0+ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0-tx>0&&x0-tx<picxsize&&y0+ty>0&&y0+ty<picysize&&zdepth<zbuffer[x0-tx+(y0+ty)*picxsize])
      pix[x0-tx+(y0+ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0+tx>0&&x0+tx<picxsize&&y0-ty>0&&y0-ty<picysize&&zdepth<zbuffer[x0+tx+(y0-ty)*picxsize])
      pix[x0+tx+(y0-ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0-tx>0&&x0-tx<picxsize&&y0-ty>0&&y0-ty<picysize&&zdepth<zbuffer[x0-tx+(y0-ty)*picxsize])
      pix[x0-tx+(y0-ty)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0+ty>0&&x0+ty<picxsize&&y0+tx>0&&y0+tx<picysize&&zdepth<zbuffer[x0+ty+(y0+tx)*picxsize])
      pix[x0+ty+(y0+tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0-ty>0&&x0-ty<picxsize&&y0+tx>0&&y0+tx<picysize&&zdepth<zbuffer[x0-ty+(y0+tx)*picxsize])
      pix[x0-ty+(y0+tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0+ty>0&&x0+ty<picxsize&&y0-tx>0&&y0-tx<picysize&&zdepth<zbuffer[x0+ty+(y0-tx)*picxsize])
      pix[x0+ty+(y0-tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      if(x0-ty>0&&x0-ty<picxsize&&y0-tx>0&&y0-tx<picysize&&zdepth<zbuffer[x0-ty+(y0-tx)*picxsize])
      pix[x0-ty+(y0-tx)*picxsize]= (255 << 24) + // alpha
                                         (R << 16) + // red
                                         (G << 8 ) + // green
                                          B;// blue;
      d = dNext;
    }}

    /**
     * Texture-mapped counterpart of Shade_poly: it applies the same rejection when all three
     * vertices are off-screen and passes each vertex's tx, ty and z3d to texpoly3.
     */
    public void Texpoly(polygon _p1)
    {
        POLY3_2 poly1 = new POLY3_2();
        poly1.x[0]=_p1.p1.x2d;
        poly1.y[0]=_p1.p1.y2d;
        poly1.x[1]=_p1.p2.x2d;
        poly1.y[1]=_p1.p2.y2d;
        poly1.x[2]=_p1.p3.x2d;
        poly1.y[2]=_p1.p3.y2d;
        int outside=0;
        for(int i=0;i<3;i++)
        {
            if(poly1.x[i]<0)outside++;
            else if(poly1.x[i]>picxsize)outside++;
            else if(poly1.y[i]<0)outside++;
            else if(poly1.y[i]>picysize)outside++;
        }
        
        if(outside<3)texpoly3(poly1,_p1.p1.tx,_p1.p1.ty,_p1.p1.z3d,_p1.p2.tx,_p1.p2.ty,_p1.p2.z3d,_p1.p3.tx,_p1.p3.ty,_p1.p3.z3d);
        
    }
   /**
    * Prepares everything that run and DrawFrame read: the trig tables, the 200x200 buffers, the
    * texture, both height maps, the floor mesh and four caption images; it then starts the audio.
    * Each grabPixels call blocks until the image's pixels are copied; an interruption is ignored,
    * and the target array keeps whatever it held.
    */
   public void init()
   {
	
        int fps =30;
        setBackground(c);
        song = getAudioClip(getCodeBase(), "sound.au");
        offGraphics=null;
        // 30 fps gives a 33 ms period; an fps of 0 or less would fall back to 100 ms.
        delay = (fps > 0) ? (1000 / fps) : 100;
        for(int s=0;s<360;s++)
        {
            Stab[s]=Math.sin(s*Math.PI/180);
            Ctab[s]=Math.cos(s*Math.PI/180);
        }
        
        picxsize=200;
        picysize=200;
        pix = new int[picxsize* picysize];
        height1=new int[32*32];
        height2=new int[32*32];
        tex=new int[256*256];
        heights=new int[32*32];
        zbuffer = new int[picxsize*picysize];
        // In animated mode with full-buffer updates, images made from this source are sent the
        // whole pix array each time they are produced.
        source = new MemoryImageSource(picxsize,picysize,pix, 0,picxsize);
        source.setAnimated(true);
        source.setFullBufferUpdates(true);
        camera.setLight(0,0,0,10);
        camera.lights[0].calcLength();
        Img1=getImage(getCodeBase(), "tunnel.jpg");
        // The texture is grabbed as exactly 256x256 because texpoly3 indexes tex as u + v*256.
        grab=new PixelGrabber(Img1,0,0,256,256,tex, 0, 256);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        Img = createImage(source);
        for(int i=0;i<4000;i++)
        {
            poly_hullxs[i]=new PL();
            poly_hullxe[i]=new PL();
        }
        cnt=0;
        Font arial=new Font("Arial",Font.BOLD,25);
        getFontMetrics(arial);
        setFont(arial);
        partnr=0;
        Img1=getImage(getCodeBase(), "pred1.gif");
        grab=new PixelGrabber(Img1,0,0,32,32,height1, 0, 32);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        Img1=getImage(getCodeBase(), "pred2.gif");
        grab=new PixelGrabber(Img1,0,0,32,32,height2, 0, 32);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        // Only the low byte of each ARGB pixel, the blue channel, is kept, giving heights 0..255.
        // heights starts at 0 and DrawFrame rebuilds it every frame.
        for(int s=0;s<32;s++)
        {
            for(int p=0;p<32;p++)
            {
                height1[p+(s<<5)]=height1[p+(s<<5)]&0xff;
                height2[p+(s<<5)]=height2[p+(s<<5)]&0xff;
                heights[p+(s<<5)]=0;
            }
        }
        // The mesh LoadData builds has one point per height-map entry (32x32), which DrawFrame
        // relies on.
        LoadData();
        // Each caption is drawn white on black into a 200x32 off-screen image and grabbed as ARGB
        // pixels. Pixels whose low byte is 0 are then set to 0, which has alpha 0, so only the
        // text shows when run draws the caption over the scene. The next three captions repeat
        // these steps.
        Img2=createImage(200,32);
        Graphics g=Img2.getGraphics();
        g.setFont(new Font("Arial",0,25));
        g.setColor(Color.black);
        g.fillRect(0,0,200,32);        
        g.setColor(Color.white);
        g.drawString("Code/GFX",1,28);
        int []textPix=new int[200*32];
        grab=new PixelGrabber(Img2,0,0,200,32,textPix, 0, 200);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        // source briefly points at the caption pixels; createImage is called only after the
        // masking loop below.
        source = new MemoryImageSource(200,32,textPix, 0,200);
        for(int y=0;y<32;y++)
        {
            for(int pp=0;pp<200;pp++)
            {
                if((textPix[pp+y*200]&0xff)==0)textPix[pp+y*200]=0;
            }
        }
        Img2=createImage(source);
        
        Img3=createImage(200,32);
        Graphics g1=Img3.getGraphics();
        g1.setFont(new Font("Arial",0,25));
        g1.setColor(Color.black);
        g1.fillRect(0,0,200,32);        
        g1.setColor(Color.white);
        g1.drawString("Mr.Bios",1,28);
        int []textPix1=new int[200*32];
        grab=new PixelGrabber(Img3,0,0,200,32,textPix1, 0, 200);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        source = new MemoryImageSource(200,32,textPix1, 0,200);
        for(int y=0;y<32;y++)
        {
            for(int pp=0;pp<200;pp++)
            {
                if((textPix1[pp+y*200]&0xff)==0)textPix1[pp+y*200]=0;
            }
        }
        Img3=createImage(source);
            
        Img4=createImage(200,32);
        Graphics g2=Img4.getGraphics();
        g2.setFont(new Font("Arial",0,25));
        g2.setColor(Color.black);
        g2.fillRect(0,0,200,32);        
        g2.setColor(Color.white);
        g2.drawString("Ideas",1,28);
        int []textPix2=new int[200*32];
        grab=new PixelGrabber(Img4,0,0,200,32,textPix2, 0, 200);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        source = new MemoryImageSource(200,32,textPix2, 0,200);
        for(int y=0;y<32;y++)
        {
            for(int pp=0;pp<200;pp++)
            {
                if((textPix2[pp+y*200]&0xff)==0)textPix2[pp+y*200]=0;
            }
        }
        Img4=createImage(source);
         
        Img5=createImage(200,32);
        Graphics g3=Img5.getGraphics();
        g3.setFont(new Font("Arial",0,25));
        g3.setColor(Color.black);
        g3.fillRect(0,0,200,32);        
        g3.setColor(Color.white);
        g3.drawString("Mr.Award/HELP",1,28);
        int []textPix3=new int[200*32];
        grab=new PixelGrabber(Img5,0,0,200,32,textPix3, 0, 200);
        try
        {
            grab.grabPixels();
        }
        catch (InterruptedException e){;}
        source = new MemoryImageSource(200,32,textPix3, 0,200);
        for(int y=0;y<32;y++)
        {
            for(int pp=0;pp<200;pp++)
            {
                if((textPix3[pp+y*200]&0xff)==0)textPix3[pp+y*200]=0;
            }
        }
        Img5=createImage(source);
         
        // source and Img are rebuilt over pix because the caption steps reassigned source; run
        // draws Img every frame, and it must show the frame buffer rather than the last caption.
        source = new MemoryImageSource(picxsize,picysize,pix, 0,picxsize);
        Img = createImage(source);
	// Each of the ten angles starts at a random whole degree 0..359; run uses entries 0-3 for
	// caption widths and 5-8 for heights.
	for (int i10 = 0; i10< 10; i10++) scnt[i10] = (int) (Math.random() * 360.);
        Font arial9=new Font("Arial",Font.BOLD,9);
        getFontMetrics(arial9);
        setFont(arial9);
        try
        {
            url = new URL(getCodeBase(), "page3.html");
        }
        catch (MalformedURLException e){}
        song.play();
        cnter=0; 
   }

    
    /**
     * Renders one frame into pix and zbuffer. It clears both, blends the height maps into the mesh
     * heights and rotates the mesh. It then draws the triangles in the style chosen by cnter and
     * advances cnt and cnter. The drawing routines share the hull tables and both buffers, so
     * calls to them must not overlap.
     */
    public void DrawFrame()
    {
        for(int y=0;y<picysize;y++)
          {
            int offs=y*picxsize;
            for(int x=0;x<picxsize;x++)
            {
	        // Each pixel is reset to opaque black and each depth to 0xff0000 (16711680), so the
	        // first triangle drawn at a pixel passes the strict less-than test with any smaller
	        // depth.
	        pix[x+offs]=0xff000000;
                zbuffer[x+offs]=0xff0000;
            }
         }
	 for(int y=0;y<32;y++)
         {
            for(int x=0;x<32;x++)
            {
                // Linear blend with weight cnt/64: cnt=0 gives height1 and cnt=64 gives height2.
                // Example: cnt=16, h1=200 and h2=40 give (48*200+16*40)>>6 = 160. The mesh height
                // is a quarter of the blend, 0..63.
                heights[x+(y<<5)]=((64-cnt)*height1[x+(y<<5)]+cnt*height2[x+(y<<5)])>>6;
                grid[0].point[x+(y<<5)].localZ =heights[x+(y<<5)]>>2;
            }
         }
         // Until cnter exceeds 75 the mesh is rotated with zero angles; after that the first two
         // angles are 3 and 2 each frame.
         if(cnter>75)
         grid[0].localRotate(3,2,0,sincos);
         else
         grid[0].localRotate(0,0,0,sincos);
         // Stage by cnter: below 130 shaded triangles; 130 to 189 textured; 190 to 229 wireframe
         // with point markers; exactly 230 wireframe only; above 230 shaded triangles with the
         // wireframe drawn over them, since both the first and third tests pass.
         for(int i=0;i<grid[0].numPolys;i++)
         {
              if(cnter<130||cnter>230)Shade_poly(grid[0].poly[i]);
              if(cnter>=130&&cnter<190){Texpoly(grid[0].poly[i]);}
              if(cnter>=190)Line_poly(grid[0].poly[i]);
         }
         if(cnter>=190&&cnter<230)
         {
             for(int i=0;i<grid[0].numPoints;i++)
             {
                 CirP(grid[0].point[i]);
             }
         }
         // cnt counts up until it reaches 64 and turns, then counts down until it reaches 0 and
         // turns, so the blend above always sees 0..64.
         if(pos)
        {
            cnt++;
        }
        else cnt--;
        if(cnt>63)pos=false;
        if(cnt<1)pos=true;
        cnter++;
        
     }
    
    /**
     * Creates the animation thread only when none exists, so a second start call without stop does
     * not launch another.
     */
    public void start() {
      if (killme == null) {
        killme = new Thread(this);
        killme.start();
      }
    }
    /**
     * Replaces the default update, which clears the component before painting, with a direct call
     * to paint.
     */
    public void update(Graphics g) {
    paint(g);
    }
    /**
     * Only allocates the off-screen buffer for the current applet size, or reallocates it when the
     * size changes; frames reach the screen from run, not from here.
     */
    public void paint(Graphics g) {

    Dimension d = size();
    if ((offGraphics == null)||(d.width != offDimension.width)||(d.height != offDimension.height)) {
        offDimension = d;
        offImage = createImage(d.width, d.height);
        offGraphics = offImage.getGraphics();
        }
    }
    /**
     * Animation loop on the thread from start. Each frame it renders with DrawFrame, composites
     * the frame and captions into offImage, and copies offImage to the screen through one Graphics
     * obtained here. The loop ends when stop clears killme or when the sleep is interrupted.
     */
    public void run()
    {
	// now is the scheduled time of the next frame. Adding delay each pass keeps a fixed 33 ms
	// cadence; after a slow frame the sleep becomes 0 until the schedule catches up.
	long now = System.currentTimeMillis();
        Graphics graphics =getGraphics();
        try
        {
        while (killme != null)
        {
	Dimension d = size();

    if ((offGraphics == null)||(d.width != offDimension.width)||(d.height != offDimension.height)) {
        offDimension = d;
        offImage = createImage(d.width, d.height);
        offGraphics = offImage.getGraphics();
        }
        offGraphics.setColor(c);
        DrawFrame();
        offGraphics.drawImage(Img, 0,0,this);
        // After 100 frames, a 50x50 copy of the whole 200x200 frame is drawn into the rectangle
        // from (150,150) to (200,200) on black.
        if(cnter>100)offGraphics.drawImage(Img,150,150,200,200,0,0,picxsize,picysize,Color.black,this);
        // Caption width 120+60*cos ranges over 60..180 and height 20+14*sin over 6..34. Both
        // angles advance 8 degrees per frame, so each caption pulses with a 45-frame period and
        // keeps its random phase offset.
        for(int f=0; f<4; f++)
        {
            sx[f] = 120+(int) (60*Ctab[scnt[f]]);
	    sy[f] = 20+(int) (14*Stab[scnt[f+5]]);
		
	    scnt[f] = (scnt[f] + 8) % 360;
            scnt[f+5] = (scnt[f+5] + 8) % 360;
        }
        // Captions are stretched from their 200x32 source into (0,row)-(sx,row+sy) at rows 0, 40,
        // 80 and 120; the null background leaves their zero-alpha pixels see-through.
        if(cnter>230)
        {
         offGraphics.drawImage(Img2,0,0,sx[0],sy[0],0,0,200,32,null,this);
         offGraphics.drawImage(Img3,0,40,sx[1],40+sy[1],0,0,200,32, null,this);
         offGraphics.drawImage(Img4,0,80,sx[2],80+sy[2],0,0,200,32, null,this);
         offGraphics.drawImage(Img5,0,120,sx[3],120+sy[3],0,0,200,32, null,this);
         offGraphics.setColor(Color.white);
                offGraphics.drawString("Sound ripped",1,190);
        }
        graphics.drawImage(offImage, 0,0,this);
        frameNumber++;
        counter++;
        getAppletContext().showStatus("counter  "+ counter);
        // 520 frames take about 17 seconds at 33 ms each; the page then opens in the applet's own
        // frame.
        if(counter==520) getAppletContext().showDocument(url, "_self");
        // Flushing Img discards its converted copy, so the next drawImage produces it again from
        // source and shows the pix array that DrawFrame just filled.
        Img.flush();
        try
        {
	  now += delay;
          Thread.sleep(Math.max(0, now -System.currentTimeMillis()));
        }
	catch (InterruptedException e){
            return;
        }
        }
        }
        // stop() ends this thread with Thread.stop, so the screen context is released here.
        finally
        {
            graphics.dispose();
        }
    }

    /**
     * Ends the animation thread and drops the back buffer. Clearing killme also lets the next
     * start create a fresh thread, and with offGraphics null the next frame or paint allocates a
     * new offImage.
     */
    public void stop() {
    killme.stop();
    offGraphics = null;
    offImage = null;
    killme = null;
    }
    
}
