/*
 * Answers one channel request for the server. Both kinds look up the channel by the request's id
 * in the repository from ChannelRepository.getInstance, and throw a RetryableException with a
 * user-facing message when it is gone. Kind 0 returns the server's channel JSON with a guide list
 * added under list. Any other kind toggles the favorite and returns the result under fav.
 */
package app.ui;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

// Answers a channel request: 0 returns the channel with its guide, otherwise toggles it as favorite.
public final class ChannelTask implements Callable {

    public final AccountManager server;

    public final CueSource request;

    // 0: channel request, otherwise: favorite toggle
    public final int kind;

    public ChannelTask(AccountManager server, CueSource request, int kind) {
        this.kind = kind;
        this.server = server;
        this.request = request;
    }

    @Override
    public final Object call() throws RetryableException, JSONException {
        AccountManager server = this.server;
        CueSource request = this.request;
        switch (kind) {
            case 0:
                {
                    ChannelRepository repository = ChannelRepository.getInstance(server.context);
                    ChannelInfo channel = repository.findChannel(request.lookup("id"));
                    if (channel == null) {
                        throw new RetryableException("This channel is no longer in the list.",
                                false);
                    }
                    long now = System.currentTimeMillis();
                    JSONObject result = server.channelJson(repository, channel, now);
                    // From up to three days back until two days ahead.
                    long futureWindow = 2L * 24 * 60 * 60 * 1000;
                    // futureDays sets how far back the guide reaches: channel.number clamped to 0
                    // to 3 days. So 7 gives three days back and a negative number gives none,
                    // while the forward end is always two days.
                    int futureDays = Math.min(3, Math.max(0, channel.number));
                    result.put("list", AccountManager.buildGuideList(repository.guide.scheduleFor(channel),
                            now - (long) futureDays * 24 * 60 * 60 * 1000,
                            now + futureWindow, true));
                    return result;
                }
            default:
                {
                    ChannelRepository repository = ChannelRepository.getInstance(server.context);
                    // Checking first means an unknown id throws instead of reaching
                    // toggleFavorite.
                    if (repository.findChannel(request.lookup("id")) == null) {
                        throw new RetryableException("This channel is no longer in the list.",
                                false);
                    }
                    return new JSONObject().put("fav",
                            repository.toggleFavorite(request.lookup("id")));
                }
        }
    }
}
