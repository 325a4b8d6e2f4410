<%-- /pdfStamp: the PDF with the stamp; puts the stamp on a page and sends the stamped PDF to savePDF --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${fn:escapeXml(codeName)}</title>
<script src="js/pdf-lib.min.js"></script>
<script src="js/viewer.js"></script>
</head>
<body>
<textarea id="stampcode" hidden>${fn:escapeXml(stampcode)}</textarea>
<input type="hidden" id="stampQR" value="${fn:escapeXml(stampQR)}">
<div id="stampbar" hidden>
  <div id="stamp"></div>
  <label>opacity <input id="opacity" type="range" min="0.1" max="1" step="0.1" value="1"></label>
  <label>page (0 = last) <input id="page" type="number" min="0" value="0" size="4"></label>
  <label>x, pt <input id="x" type="number" value="350" size="5"></label>
  <label>y, pt <input id="y" type="number" value="40" size="5"></label>
  <button id="save">Put the stamp and save</button>
  <span id="result"></span>
</div>
<p id="missing" hidden>File not found</p>
<iframe id="doc" data-src="${fn:escapeXml(imgsource)}" style="width:100%;height:80vh;border:0"></iframe>
<script>
  const doc = document.getElementById('doc');
  const stampTemplate = document.getElementById('stampcode').value;
  const opacity = document.getElementById('opacity');
  let pdfBytes = null;
  function showStamp() {
    document.getElementById('stamp').innerHTML = fillStamp(stampTemplate, opacity.value);
  }
  if (stampTemplate) {
    document.getElementById('stampbar').hidden = false;
    opacity.oninput = showStamp;
    showStamp();
  }
  if (doc.dataset.src) loadFile(doc.dataset.src).then((bytes) => { pdfBytes = bytes; showBytes(bytes, 'application/pdf', doc); });
  else document.getElementById('missing').hidden = false;
  document.getElementById('save').onclick = async () => {
    const result = document.getElementById('result');
    try {
      const stamped = await stampPdf(pdfBytes, [{ svg: fillStamp(stampTemplate, opacity.value),
        page: +document.getElementById('page').value, x: +document.getElementById('x').value, y: +document.getElementById('y').value }]);
      result.textContent = await savePdf(stamped);
      pdfBytes = stamped;
      showBytes(stamped, 'application/pdf', doc);
    } catch (e) {
      result.textContent = 'error: ' + e;
    }
  };
</script>
</body>
</html>
