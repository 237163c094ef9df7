/**
 * The viewer, with its lights. A light's position is given in rotated (camera) coordinates.
 */
public class viewPoint
{
    point3d lights[];

    viewPoint(int n)
    {
        lights=new point3d[n];
    }

    void setLight(int i,int x,int y,int z)
    {
        lights[i]=new point3d(x,y,z);
        lights[i].rotoX=x;
        lights[i].rotoY=y;
        lights[i].rotoZ=z;
    }
}
