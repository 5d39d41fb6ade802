// Shared by the game's pages: the words, the query parameters and the two bridges.
// DOM storage is off in the app, so state is kept through JavaScriptCookieInterface.
var store = window.JavaScriptCookieInterface;
var audio = window.AndAud;

// LEVELS[n]: the questions of level n; q is a numeric id, the clues point to the answer.
var LEVELS = {
  1: [{q: 1, clues: ['sand', 'waves', 'sun'], answer: 'BEACH'},
      {q: 2, clues: ['bark', 'leash', 'bone'], answer: 'DOG'}],
  2: [{q: 3, clues: ['snow', 'frost', 'cold'], answer: 'WINTER'},
      {q: 4, clues: ['page', 'author', 'read'], answer: 'BOOK'}],
  3: [{q: 5, clues: ['wheel', 'road', 'drive'], answer: 'CAR'},
      {q: 6, clues: ['honey', 'sting', 'hive'], answer: 'BEE'}]
};

function param(name) {
  var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
  return m ? decodeURIComponent(m[1]) : null;
}

function totalPoints() {
  return parseInt(store.getCookie('totalPoints') || '0', 10);
}

function showPoints() {
  document.getElementById('points').textContent = 'Points: ' + totalPoints();
}

function solved(question) {
  return store.getCookie(String(question.q)) != null;
}

function levelLink(level, question) {
  return 'level.html?level=' + level + '&q=' + question.q + '&lw=' + question.answer.length;
}

// Bought or restored coins (from: 3 bought, 4 restored), handed in by the app.
function addBonus(amount, from) {
  store.setCookie('totalPoints', String(totalPoints() + amount));
  showPoints();
  audio.createSound('game/wand.wav');
  store.clearCoinsGive();
}
