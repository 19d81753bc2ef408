// Injected into each page load of the web app. It lets the page save an image through the native
// interface: the bytes' SHA-256 and size first, then canonical Base64 chunks of at most 32766 bytes,
// then commit; the native side answers through window.__amxImageSaveResult.
(function () {
  var bridge = window.AnminxinNative;
  var token = "__AMX_IMAGE_SAVE_TOKEN__";
  var BLOCK = 32766;
  if (!bridge) return;
  var waiting = {};

  function hex(buffer) {
    var bytes = new Uint8Array(buffer), out = '';
    for (var i = 0; i < bytes.length; i++) out += (bytes[i] < 16 ? '0' : '') + bytes[i].toString(16);
    return out;
  }

  function base64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i += 8192) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    return btoa(text);
  }

  window.__amxImageSaveResult = function (id, status, message) {
    var job = waiting[id];
    if (!job) return;
    if (job.onStatus) job.onStatus(status, message);
    if (status === 'choosing') return;
    delete waiting[id];
    (status === 'saved' ? job.resolve : job.reject)({ id: id, status: status, message: message });
  };

  window.__amxImageSave = function (blob, name, owner, onStatus) {
    return blob.arrayBuffer().then(function (buffer) {
      var bytes = new Uint8Array(buffer);
      return crypto.subtle.digest('SHA-256', bytes).then(function (digest) {
        var id = crypto.randomUUID();
        var meta = JSON.stringify({ id: id, name: name, mime: blob.type, size: bytes.length, hash: hex(digest) });
        if (!bridge.begin(token, owner, meta)) throw new Error('image save refused');
        for (var offset = 0; offset < bytes.length; offset += BLOCK) {
          var end = Math.min(bytes.length, offset + BLOCK);
          if (bridge.append(token, owner, id, offset, base64(bytes.subarray(offset, end))) !== String(end)) throw new Error('image save interrupted');
        }
        return new Promise(function (resolve, reject) {
          waiting[id] = { resolve: resolve, reject: reject, onStatus: onStatus };
          if (!bridge.commit(token, owner, id)) { delete waiting[id]; reject(new Error('image save refused')); }
        });
      });
    });
  };

  window.__amxOpenSavedImage = function (id, owner) { return bridge.openSaved(token, owner, id); };
  window.__amxCancelImageSave = function (id) { bridge.cancel(id); };
})();
