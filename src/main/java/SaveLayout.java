/**
 * The "SampleApp" record: 5 header bytes, 12 unlock bytes, 12 scores (u16), 5 player stats, then
 * a 13-byte block a level, then extraSize bytes.
 */
final class SaveLayout {

  static final int scoresOffset = 17;

  static final int statsOffset = 41;

  static final int levelStatsOffset = 46;

  static final int extraSize = 0;

  static final int totalSize = 202 + extraSize;
}
