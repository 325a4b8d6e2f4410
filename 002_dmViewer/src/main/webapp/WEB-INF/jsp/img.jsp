<%-- /img: the image at imgsource in its own size, zoomable, with the stamp; a dragged area is cut
     out by imgCopy --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${fn:escapeXml(codeName)}</title>
<script src="js/viewer.js"></script>
</head>
<body>
<textarea id="stampcode" hidden>${fn:escapeXml(stampcode)}</textarea>
<div id="stamp"></div>
<label>zoom <input id="zoom" type="range" min="0.1" max="3" step="0.1" value="1"></label>
<span>drag over the image to cut an area out</span>
<div><img id="img" src="${fn:escapeXml(imgsource)}" width="${imgWidth}" height="${imgHeight}"
  data-code="${fn:escapeXml(codeName)}" data-width="${imgWidth}" data-height="${imgHeight}" draggable="false"
  style="cursor:crosshair" alt="${fn:escapeXml(codeName)}"></div>
<img id="copy" alt="">
<script>
  const img = document.getElementById('img');
  const stampTemplate = document.getElementById('stampcode').value;
  if (stampTemplate) document.getElementById('stamp').innerHTML = fillStamp(stampTemplate, 1);
  document.getElementById('zoom').oninput = (e) => {
    img.width = Math.round(img.dataset.width * e.target.value);
    img.height = Math.round(img.dataset.height * e.target.value);
  };
  let start = null;
  const at = (e) => { const r = img.getBoundingClientRect(); return [Math.round(e.clientX - r.left), Math.round(e.clientY - r.top)]; };
  img.onmousedown = (e) => { start = at(e); };
  img.onmouseup = (e) => {
    if (!start) return;
    const end = at(e);
    // the area in shown pixels, scaled back by the shown height (imgMode 1) to the image's pixels
    const init = [Math.min(start[0], end[0]), Math.max(start[0], end[0]), Math.min(start[1], end[1]), Math.max(start[1], end[1]),
      1, img.getBoundingClientRect().height, img.dataset.code].join(':');
    document.getElementById('copy').src = 'imgCopy?init=' + encodeURIComponent(init);
    start = null;
  };
</script>
</body>
</html>
