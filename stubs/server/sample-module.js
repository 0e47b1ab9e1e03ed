// Stand-in for a JavaScript music module: searches and streams through the stand-in's module API
// with fetch (relative to where the module is served), logging with console and pacing with delay.
async function search(query, limit) {
    console.log("sample module: searching", query);
    await delay(5);
    const answer = await fetch("api/search?q=" + encodeURIComponent(query) + "&limit=" + limit);
    if (!answer.ok) throw new Error("search failed: HTTP " + answer.status);
    return answer.json();
}

async function stream(id, quality) {
    const answer = await fetch("api/track/" + encodeURIComponent(id) + "?quality=" + quality);
    if (!answer.ok) {
        console.warn("sample module: no stream for", id, answer.status);
        return null;
    }
    return answer.json();
}
