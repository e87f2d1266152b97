// Media controller injected into each page of a reflowable book (BookPageView.setJavaScriptResources).
// The viewer puts "_PUBLUS_READER.externalPlayerMedia" (the kinds, 'audio' and/or 'video', that the
// app plays with its own player) in front of this script. Media of those kinds are not played in
// the page: their play, pause and seek are sent to the viewer as JSON messages
// ({type: "play" | "pause" | "setCurrentTime", playId, src, time}); any other media playing in the
// page is reported as {type: "internal-play"} so the viewer can pause it later.
(function (reader) {
    var players = [];

    function post(message) {
        window.postMessage(JSON.stringify(message), '*');
    }

    function isExternal(media) {
        return (reader.externalPlayerMedia || []).indexOf(media.tagName.toLowerCase()) >= 0;
    }

    function watch(media) {
        if (media._publusPlayId !== undefined) {
            return;
        }
        media._publusPlayId = players.length;
        players.push(media);
        media.addEventListener('play', function () {
            if (isExternal(media)) {
                media.pause();
                media._publusPlaying = true;
                post({type: 'play', playId: String(media._publusPlayId), src: media.currentSrc || media.src});
            } else {
                post({type: 'internal-play'});
            }
        });
        media.addEventListener('seeked', function () {
            if (isExternal(media)) {
                post({type: 'setCurrentTime', playId: String(media._publusPlayId), time: media.currentTime});
            }
        });
        media.addEventListener('pause', function () {
            if (isExternal(media) && media._publusPlaying && !media._publusStopping) {
                media._publusPlaying = false;
                post({type: 'pause', playId: String(media._publusPlayId), src: media.currentSrc || media.src});
            }
            media._publusStopping = false;
        });
    }

    function watchAll() {
        var media = document.querySelectorAll('audio, video');
        for (var i = 0; i < media.length; i++) {
            watch(media[i]);
        }
    }

    /** The app's player has finished the media of this play id. */
    reader.completedMediaPlay = function (playId) {
        var media = players[playId];
        if (media) {
            media._publusPlaying = false;
        }
    };

    /** Pauses every media playing in the page itself. */
    reader.pauseInternalMedia = function () {
        for (var i = 0; i < players.length; i++) {
            if (!isExternal(players[i]) && !players[i].paused) {
                players[i]._publusStopping = true;
                players[i].pause();
            }
        }
    };

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', watchAll);
    } else {
        watchAll();
    }
})(_PUBLUS_READER);
