// Stand-in for ijkplayer's media player interface: what the video view hands out and reports errors with.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
	/**
	 * Only release is declared; ijkplayer's IMediaPlayer also has start, pause and more.
	 */
	void release();

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}
}
