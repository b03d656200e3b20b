/**
 * Animates a BusyCanvas until it reports stopped. About every 100 ms it advances the position,
 * resets it to 1 on reaching the limit, and repaints. Any exception, interruption included, ends
 * the loop and is only logged.
 */
class RepaintThread extends Thread
{
        private final BusyCanvas canvas;
        
        private RepaintThread( BusyCanvas c )
        {
                this.canvas = c;
        }
        
        public void run()
        {
          try 
          {
                while( !BusyCanvas.isStopped(canvas) )
                {
                        BusyCanvas.tick( canvas );
                        if( BusyCanvas.getPosition( canvas ) >= BusyCanvas.getLimit( canvas ) ) {
                          BusyCanvas.setPosition( canvas,1 );
                        }
                        canvas.repaint();
                        Thread.sleep( 100 );
                }
          }
          catch (Exception e) {
            TextUtils.log( "RepaintThread.run(): " + e );
          }
        }

        RepaintThread( BusyCanvas c, SyntheticMarker marker )
        {
                this( c );
        }
}
