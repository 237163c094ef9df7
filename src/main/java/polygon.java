/**
 * A triangle over three vertices of an obj3d, shared with the object, with its colour. color is
 * the base brightness that Shade_poly adds to each vertex's brightness.
 */
public class polygon
{
    point3d p1,p2,p3;
    int red,green,blue;
    int color;

    polygon(point3d a,point3d b,point3d c,int R,int G,int B)
    {
        p1=a;
        p2=b;
        p3=c;
        red=R;
        green=G;
        blue=B;
    }
}
