(function () {
  var channel = '__ATLAS_CHANNEL__', site = 'https://hub.example', job = 0, port = null;
  var texts = {
    ask: 'منتظر اجازهٔ دسترسی به مکان…',
    search: 'در حال یافتن مکان شما…',
    off: 'مکان‌یاب گوشی خاموش است.',
    denied: 'اجازهٔ دسترسی به مکان داده نشد.',
    timeout: 'مکان شما به موقع پیدا نشد.',
    paused: 'جستجو متوقف شد.',
    outside: 'مکان شما بیرون از ایران است.',
    manual: 'تنظیمات گوشی را خودتان باز کنید.'
  };

  function button(text, action) {
    var value = document.createElement('button');
    value.textContent = text;
    value.style.cssText = 'margin:4px;padding:8px 14px;border:0;border-radius:10px;background:#0f716e;color:#ecf7f8';
    value.onclick = action;
    return value;
  }

  function link(id) {
    var value = document.createElement('a');
    value.href = site + '/' + id;
    value.textContent = id;
    value.style.cssText = 'margin:0 6px;color:#78e3d3';
    return value;
  }

  function send(text) {
    if (port) port.postMessage(text);
  }

  var box = document.createElement('div');
  box.dir = 'rtl';
  box.style.cssText = 'margin:12px;padding:12px;border-radius:14px;background:#104957;color:#ecf7f8;font:15px sans-serif';
  var status = document.createElement('div');
  var find = button('نزدیک‌ترین شهر به من', function () {
    job++;
    cancel.style.display = '';
    status.textContent = '';
    send('find|' + job);
  });
  var cancel = button('لغو', function () {
    send('cancel|' + job);
    cancel.style.display = 'none';
    status.textContent = '';
  });
  cancel.id = 'atlasCityCancel';
  cancel.style.display = 'none';
  box.appendChild(find);
  box.appendChild(cancel);
  box.appendChild(status);
  document.body.insertBefore(box, document.body.firstChild);

  function reply(data) {
    var parts = String(data).split('|'), kind = parts[1];
    if (kind === 'retry') return find.onclick();
    if (kind !== 'ask' && kind !== 'search') cancel.style.display = 'none';
    status.textContent = texts[kind] || '';
    if (kind === 'off' || kind === 'denied')
      status.appendChild(button('باز کردن تنظیمات', function () { send('settings|' + kind); }));
    if (kind === 'city') {
      status.textContent = 'شهر شما: ';
      status.appendChild(link(parts[2]));
    }
    if (kind === 'confirm') {
      status.textContent = 'شهر شما کدام است؟';
      status.appendChild(link(parts[2]));
      if (parts[3]) status.appendChild(link(parts[3]));
    }
  }

  window.addEventListener('message', function handoff(event) {
    if (event.data !== channel || !event.ports || !event.ports[0]) return;
    window.removeEventListener('message', handoff);
    port = event.ports[0];
    port.onmessage = function (message) { reply(message.data); };
  });
  return true;
})();
