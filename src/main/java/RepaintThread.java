class RepaintThread extends Thread
{
        private final ProgressCanvas2 canvas;
        
        private RepaintThread( ProgressCanvas2 c )
        {
                this.canvas = c;
        }
        
        public void run()
        {
          try 
          {
                // Ticks and repaints every 100 ms until the canvas is stopped. The position wraps
                // back to 1 on reaching the limit.
                while( !ProgressCanvas2.isStopped(canvas) )
                {
                        ProgressCanvas2.tick( canvas );
                        if( ProgressCanvas2.getPosition( canvas ) >= ProgressCanvas2.getLimit( canvas ) ) {
                          ProgressCanvas2.setPosition( canvas,1 );
                        }
                        canvas.repaint();
                        Thread.sleep( 100 );
                }
          }
          catch (Exception e) {
            // An interrupt during sleep ends the thread here.
            TextUtils.log( "RepaintThread.run(): " + e );
          }
        }

        /**
         * The marker argument is ignored; this only delegates to the private constructor.
         */
        RepaintThread( ProgressCanvas2 c, SyntheticMarker marker )
        {
                this( c );
        }
}
