<%-- /pdf: the PDF at imgsource in the browser's own viewer, with the stamp (if any) over it --%>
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
<div id="stampbar" hidden>
  <div id="stamp"></div>
  <label>opacity <input id="opacity" type="range" min="0.1" max="1" step="0.1" value="1"></label>
</div>
<p id="missing" hidden>File not found</p>
<iframe id="doc" data-src="${fn:escapeXml(imgsource)}" style="width:100%;height:85vh;border:0"></iframe>
<script>
  const doc = document.getElementById('doc');
  const stampTemplate = document.getElementById('stampcode').value;
  const opacity = document.getElementById('opacity');
  function showStamp() {
    document.getElementById('stamp').innerHTML = fillStamp(stampTemplate, opacity.value);
  }
  if (stampTemplate) {
    document.getElementById('stampbar').hidden = false;
    opacity.oninput = showStamp;
    showStamp();
  }
  if (doc.dataset.src) loadFile(doc.dataset.src).then((bytes) => showBytes(bytes, 'application/pdf', doc));
  else document.getElementById('missing').hidden = false;
</script>
</body>
</html>
