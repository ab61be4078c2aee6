package com.torrazo.utilities;

/**
 * This class implements printing progress indication to the console, either '-----*****----' style or as a number.
 *
 */
public class ProgressDisplay {

	// Options

	/** When maxDots is 21, you get 1 dot per 5 percent. */
	private static int maxDots = 21;

	/**
	 * Static, like maxDots: the style is shared by every instance.
	 */
	private static boolean dotStyle = true;

	/**
	 * Variables can get initialized to either 0.0 or 1.0 range,  but this class
	 * is really for showing progress as a percent, so the percent values have
	 * 100 baked in.
	 */
    private boolean m_is_open;  // Display has been shown.
    private String m_msg;
    private float m_startPercent, m_endPercent; // Range for sub operation in percent
    private float m_startMeasureValue, m_endMeasureValue, m_currentMeasureValue; // measured status of sub operation
	private int m_numDotsDisplayed;

	long m_startTimeMillis;

    /**
     * This ctor is for percentage
     **/
    public ProgressDisplay(String msg) {
        // Percentage mode: measure 0..100 maps one-to-one onto percent.
        init(msg, 0.0f, 100.0f);
        m_startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Use this ctor for response time, or any other measure.
     **/
    public ProgressDisplay(String msg, float startMeasureValue, float endMeasureValue) {
		init(msg, startMeasureValue, endMeasureValue);
		m_startTimeMillis = System.currentTimeMillis();
    }

    private void init(String msg, float startMeasureValue, float endMeasureValue) {
        m_startPercent = 0;  // Default;
        m_endPercent = 100;
        m_msg = msg;
        m_startMeasureValue = startMeasureValue;
        m_endMeasureValue = endMeasureValue;
        m_currentMeasureValue = startMeasureValue;
    }  

    private ProgressDisplay(ProgressDisplay progressDisplay){
        m_msg = progressDisplay.m_msg;
        m_startPercent = progressDisplay.m_startPercent;
        m_endPercent = progressDisplay.m_endPercent;
        m_startMeasureValue = progressDisplay.m_startMeasureValue;
        m_endMeasureValue = progressDisplay.m_endMeasureValue;
        m_currentMeasureValue = progressDisplay.m_currentMeasureValue;
        m_numDotsDisplayed = progressDisplay.m_numDotsDisplayed;
        m_startTimeMillis = progressDisplay.m_startTimeMillis;
    }

    ProgressDisplay subTask(float startPercent, float endPercent) {
        // The copy leaves m_is_open false, so the sub task's first show() prints the message and
        // ruler again. Its measure maps onto startPercent..endPercent: subTask(50, 100) at
        // mid-measure shows 75%.
        ProgressDisplay subProgress = new ProgressDisplay(this);
        subProgress.m_startPercent = startPercent;
        subProgress.m_endPercent = endPercent;
        return subProgress;
    }

    public void done() {
        clearDisplay();
        // clearDisplay() returns at once in dot style. The bar is then filled to m_endPercent and
        // closed with the elapsed seconds.
        if (dotStyle && m_is_open){
        	set(m_endMeasureValue);
			double seconds = (System.currentTimeMillis() - m_startTimeMillis) / 1000.0;
			System.out.println(" (" + (float) seconds + " sec).");
        }
        m_is_open = false; // Next show() will open the display again.
    }

    public void set(float finalMeasureValue){
        m_currentMeasureValue = finalMeasureValue;
        show(); // Once a status item has been closed, Show again
    }

    public void add(float measureValueIncrement){
        m_currentMeasureValue += measureValueIncrement;
        // add() clamps at the end value; set() does not.
        if(m_currentMeasureValue > m_endMeasureValue){
            m_currentMeasureValue = m_endMeasureValue;
        }
        show(); // Once a status item has been closed, Show again
    }

    public void show() {
    	float numer = m_currentMeasureValue - m_startMeasureValue;
    	float denom = m_endMeasureValue - m_startMeasureValue;
		// Measure 0..50 at 25 over percent 0..100 gives 50.
		float percentValue = (numer) / (denom) * (m_endPercent - m_startPercent) + m_startPercent;

        if (dotStyle){
        	if (!m_is_open ) {
   				System.out.print(m_msg + ":\n    ");
                // With 21 positions: '|' at 0 and 20, '.' at 5 and 15, '+' at 10.
                for (int i=0; i < maxDots; i++){
                	int dotChar = '-';
                	if (i==0 || i==maxDots-1) {
                		dotChar = '|';
                	}
                	if (i==maxDots/4 || i==maxDots*3/4) {
                		dotChar = '.';
                	}
                	if (i==maxDots/2) {
                		dotChar = '+';
                	}
                	System.out.print( (char) dotChar);
                }
                System.out.println();
   				System.out.print("    ");
                m_numDotsDisplayed = 0;
        	}
            // Rounds to the nearest dot: 50% gives 21 * 0.5 + 0.5 = 11 stars. Only stars beyond
            // those already printed are drawn, so a falling value prints nothing.
            int numDotsDesired = (int) (maxDots * (percentValue / 100f) + 0.5f);
            for(int i = m_numDotsDisplayed; i < numDotsDesired; i ++){
				System.out.print('*');
				System.out.flush();
            }
            m_numDotsDisplayed = Math.max( m_numDotsDisplayed, numDotsDesired);
        }
        else {
			// The carriage returns at both ends keep rewriting the same console line.
			String progressString =	"\r" + m_msg + ": " + (int) percentValue + "%\r";
			System.out.print(progressString);
        }
        m_is_open = true;
    }

    /**
     * This display should not make a peep if nobody called show().
     **/
    public void clearDisplay() {
        if (!m_is_open) return;
        if (dotStyle) return; // The dot display is left as it is.
	    String blanks = "";
	    // Wide enough to cover the message, ": ", up to three digits and "%".
	    for (int i=0; i < m_msg.length() + 7; i++){
	        blanks += " ";
	    }
		System.out.print(blanks);
		System.out.print("\r");
    }
}
