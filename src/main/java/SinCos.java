/**
 * Sine and cosine of whole degrees 0..359.
 */
public class SinCos
{
    double sin[]=new double[360];
    double cos[]=new double[360];

    SinCos()
    {
        for(int a=0;a<360;a++)
        {
            sin[a]=Math.sin(a*Math.PI/180);
            cos[a]=Math.cos(a*Math.PI/180);
        }
    }
}
