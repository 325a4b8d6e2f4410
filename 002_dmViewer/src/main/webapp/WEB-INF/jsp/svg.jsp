<%-- /svg: the SVG file at imgsource, with the stamp --%>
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
<p id="missing" hidden>File not found</p>
<img id="svg" data-src="${fn:escapeXml(imgsource)}" alt="${fn:escapeXml(codeName)}" style="max-width:100%">
<script>
  const svg = document.getElementById('svg');
  const stampTemplate = document.getElementById('stampcode').value;
  if (stampTemplate) document.getElementById('stamp').innerHTML = fillStamp(stampTemplate, 1);
  if (svg.dataset.src) loadFile(svg.dataset.src).then((bytes) => showBytes(bytes, 'image/svg+xml', svg));
  else document.getElementById('missing').hidden = false;
</script>
</body>
</html>
