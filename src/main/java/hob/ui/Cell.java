package hob.ui;

/**
* A grid track is a configuration for GridLayout.
* It is constructed like follows:
* <br><br>
* <table><tr><td><nobr><b>
* <pre>
* |<----------------------------------->|
* | before |<---- weight extent ---->| after |
* |<------------------------------------->
* </pre>
* </b></nobr></td></tr></table>
* <br>
* Here 'weight extent' specifies dynamic space in the track,
* and before and after specify static space outside of the
* weight extent.
* <br><br>
* @see hob.ui.GridLayout 
*/

public class Cell {
/**
 * Normalized by GridLayout to sum to the number of weighted tracks.
 */
float weight;
int before;
int after;
/**
 * Measured sizes, zeroed by reset() and refilled by GridLayout.measure.
 */
int minSize;
int prefSize;
int maxSize;

/**
* Constructs grid track.
* @param weight weight extent (controls how extra space is distributed)
* @param before length of the static space before this track
* @param after length of the static space after this track
*/
public Cell(float weight, int before, int after) {
  this.weight = weight;
  this.before = before;
  this.after = after;
}

/**
 * Copies only the configuration, not the measured sizes.
 */
Cell(Cell track) {
  this.weight = track.weight;
  this.before = track.before;
  this.after = track.after;
}

void reset() {
  minSize = 0;
  prefSize = 0;
  maxSize = 0;
}

// flags: 1 = minimum, 2 = preferred, 4 = maximum size
int sizeFor(int flags) {
  // Expects a single flag. Combined flags yield 0.
  if (flags == 1) {
    return before + minSize + after;
  }
  else if (flags == 2) {
    return before + prefSize + after;
  }
  else if (flags == 4) {
    return before + maxSize + after;
  }
  else {
    return 0;
  }
}

int extentFor(int extra, int extraWeight) {
  // With no weighted size in the grid, every track's extent is 0.
  if (extraWeight == 0) {
    return 0;
  }

  int pref = prefSize;
  if (weight != 0) {
    // This track's share of the weighted total, times its weight, capped at 1. For example, a size
    // of 100 against a total of 200 with weight 1 gives 0.5, so 60 extra pixels add 30.
    float slack = (float) (before + prefSize + after) / extraWeight * weight;
    if (slack > 1) {
      slack = 1;
    }
    pref += (int) (extra * slack);
  }
  // The cap is the measured maximum, so maxSize must be measured first or the extent becomes 0.
  if (pref > maxSize) {
    pref = maxSize;
  }
  return pref;
}
}
