'use strict';
const $ = id => document.getElementById(id);
const store = (key, value) => value === undefined ? JSON.parse(localStorage.getItem(key) || 'null') : localStorage.setItem(key, JSON.stringify(value));
let seq = 0;
const pending = {};

// Every call gets a fresh id; its answer arrives through orbitResult, and a failure's message goes to #status.
function call(method, args = {}) {
  const id = 'ui' + (++seq);
  return new Promise((resolve, reject) => { pending[id] = { resolve, reject }; OrbitNative.call(id, method, JSON.stringify(args)); });
}
window.orbitResult = (id, ok, value) => {
  const p = pending[id]; delete pending[id];
  if (!p) return;
  if (ok) p.resolve(value); else { $('status').textContent = value; p.reject(value); }
};
window.onunhandledrejection = e => e.preventDefault();

function el(tag, text, onclick) { const e = document.createElement(tag); e.textContent = text; if (onclick) e.onclick = onclick; return e; }
const openPanel = () => document.querySelector('.panel:not([hidden])');

// The tab's own view lies over #view; it is hidden while a panel covers that area.
function sendBounds() {
  const r = $('view').getBoundingClientRect();
  call('bounds', { x: r.left, y: r.top, width: r.width, height: r.height, visible: !openPanel() });
}
function showPanel(name) { document.querySelectorAll('.panel').forEach(p => p.hidden = p.id !== name); sendBounds(); }
const closePanel = () => showPanel();

window.orbitState = list => {
  const active = list.find(t => t.active) || {};
  $('tabs').replaceChildren(...list.map(t => {
    const tab = el('div', '', () => call('switch', { id: t.id }));
    tab.className = 'tab' + (t.active ? ' active' : '');
    tab.append(el('span', t.title), el('button', '×', e => { e.stopPropagation(); call('close', { id: t.id }); }));
    return tab;
  }));
  if (document.activeElement !== $('address')) $('address').value = active.url || '';
  $('back').disabled = !active.canGoBack;
  $('forward').disabled = !active.canGoForward;
  $('start').hidden = !active.start;
};

window.orbitFindResult = r => { $('findCount').textContent = r.activeMatchOrdinal + '/' + r.matches; };
function closeFind() { $('find').hidden = true; call('find:stop'); sendBounds(); }

window.orbitMobileBack = () => {
  if (openPanel()) { closePanel(); return true; }
  if (!$('find').hidden) { closeFind(); return true; }
  return false;
};

const commands = { back: 'back', forward: 'forward', reload: 'reload', home: 'start', new: 'new', duplicate: 'duplicate', closeOthers: 'closeOthers', reopen: 'reopen' };
Object.entries(commands).forEach(([id, method]) => $(id).onclick = () => call(method));
$('address').onkeydown = e => { if (e.key === 'Enter') { call('navigate', { url: $('address').value }); $('address').blur(); } };
$('menuButton').onclick = () => { $('menu').hidden = !$('menu').hidden; sendBounds(); };
document.querySelectorAll('[data-panel]').forEach(b => b.onclick = () => { showPanel(b.dataset.panel); if (b.dataset.panel === 'downloads') listDownloads(); });
document.querySelectorAll('.panel .close').forEach(b => b.onclick = closePanel);

const zoom = args => call('zoom', args).then(v => $('zoom').textContent = v + '%');
$('zoomOut').onclick = () => zoom({ direction: -1 });
$('zoomIn').onclick = () => zoom({ direction: 1 });
$('zoomReset').onclick = () => zoom({ reset: true });

$('findButton').onclick = () => { $('find').hidden = false; $('findText').focus(); sendBounds(); };
$('findText').oninput = () => call('find', { text: $('findText').value });
$('findNext').onclick = () => call('find', { next: true, forward: true });
$('findPrev').onclick = () => call('find', { next: true, forward: false });
$('findClose').onclick = closeFind;

function listDownloads() {
  call('downloads:list').then(rows => $('downloadList').replaceChildren(...rows.map(d => {
    const li = el('li', d.name + ' — ' + d.state + ', ' + d.bytes + ' из ' + d.total + ' ');
    li.append(el('button', 'Отменить', () => call('downloads:action', { action: 'cancel', id: d.id }).then(listDownloads)));
    return li;
  })));
}
$('downloadsShow').onclick = () => call('downloads:action', { action: 'show' });

$('readerButton').onclick = () => call('reader').then(r => { $('readerTitle').textContent = r.title; $('readerText').textContent = r.text; showPanel('reader'); });

$('aiAsk').onclick = () => {
  $('aiAnswer').textContent = '…';
  call('ai', { provider: $('aiProvider').value, key: $('aiKey').value, model: $('aiModel').value, prompt: $('aiPrompt').value })
    .then(answer => $('aiAnswer').textContent = answer, error => $('aiAnswer').textContent = error);
};

$('notesText').value = store('orbit.notes') || '';
$('notesText').oninput = () => store('orbit.notes', $('notesText').value);
$('notesExport').onclick = () => call('export', { text: $('notesText').value });

const bookmarks = () => store('orbit.bookmarks') || [];
function drawBookmarks() {
  const rows = bookmarks();
  $('startBookmarks').replaceChildren(...rows.map(b => el('li', b.title || b.url, () => call('navigate', { url: b.url }))));
  $('bookmarkList').replaceChildren(...rows.map(b => el('li', b.title || b.url)));
}
function addBookmarks(list) { store('orbit.bookmarks', bookmarks().concat(list.filter(b => b.url))); drawBookmarks(); }
$('bookmarkAdd').onclick = () => call('context').then(c => addBookmarks([{ url: c.url, title: c.title }]));
const escape = s => String(s).replace(/[&<>"]/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]));
$('bookmarksExport').onclick = () => call('exportBookmarks', { text:
  '<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV="Content-Type" CONTENT="text/html; charset=UTF-8">\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n' +
  bookmarks().map(b => '<DT><A HREF="' + escape(b.url) + '">' + escape(b.title) + '</A>\n').join('') + '</DL><p>\n' });
$('bookmarksImport').onchange = async e => {
  const file = e.target.files[0]; if (!file) return;
  const doc = new DOMParser().parseFromString(await file.text(), 'text/html');
  addBookmarks([...doc.querySelectorAll('a[href]')].map(a => ({ url: a.getAttribute('href'), title: a.textContent.trim() })));
  e.target.value = '';
};

function applyTheme(theme) { document.body.classList.toggle('dark', theme === 'dark'); $('dark').checked = theme === 'dark'; call('theme:set', { theme }); }
$('dark').onchange = () => { const theme = $('dark').checked ? 'dark' : 'light'; store('orbit.theme', theme); applyTheme(theme); };

call('capabilities').then(caps => document.querySelectorAll('[data-cap]').forEach(e => e.hidden = caps[e.dataset.cap] === false));
applyTheme(store('orbit.theme') || 'light');
drawBookmarks();
sendBounds();
window.addEventListener('resize', sendBounds);
