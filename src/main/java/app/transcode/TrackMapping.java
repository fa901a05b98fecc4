/*
 * Pairs a source track number with the track number a muxer assigned to it, so a sample read from
 * the source can be written to the matching output track; equality and hashing use both numbers.
 */
package app.transcode;

public final class TrackMapping {
   public final int inputTrackIndex;
   public final int outputTrackIndex;

   public TrackMapping(int inputTrackIndex, int outputTrackIndex) {
      this.inputTrackIndex = inputTrackIndex;
      this.outputTrackIndex = outputTrackIndex;
   }

   public final int getInputTrackIndex() {
      return this.inputTrackIndex;
   }

   public final int getOutputTrackIndex() {
      return this.outputTrackIndex;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof TrackMapping)) {
         return false;
      } else {
         TrackMapping other = (TrackMapping)o;
         if (this.inputTrackIndex != other.inputTrackIndex) {
            return false;
         } else {
            return this.outputTrackIndex == other.outputTrackIndex;
         }
      }
   }

   @Override
   public int hashCode() {
      // For example input 2 and output 1 hash to 2*31 + 1 = 63, while input 1 and output 2 give
      // 33.
      return this.inputTrackIndex * 31 + this.outputTrackIndex;
   }

   @Override
   public String toString() {
      return "TrackMapping(inputTrackIndex=" + this.inputTrackIndex + ", outputTrackIndex=" + this.outputTrackIndex + ")";
   }
}
