// Reproductor de Parlantia: solo un audio de la página suena a la vez.
document.addEventListener('play', function (event) {
  document.querySelectorAll('audio').forEach(function (audio) {
    if (audio !== event.target) audio.pause();
  });
}, true);
