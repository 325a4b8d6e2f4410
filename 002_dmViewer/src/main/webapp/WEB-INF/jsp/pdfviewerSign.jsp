<%-- /pdfSign: the PDF with the stamps; signs the session's files (signHash, then signData with the
     signatures made for the hashes) and saves the PDF with the filled signature stamp to savePDF --%>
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
<textarea id="stampsign" hidden>${fn:escapeXml(stampsign)}</textarea>
<div>
  <div id="stamp"></div>
  <div id="signstamp"></div>
  <label>certificate serial <input id="sn"></label>
  <label>owner <input id="owner"></label>
  <label>valid <input id="valid" placeholder="from - to"></label>
  <label>page (0 = last) <input id="page" type="number" min="0" value="0" size="4"></label>
  <label>x, pt <input id="x" type="number" value="350" size="5"></label>
  <label>y, pt <input id="y" type="number" value="40" size="5"></label>
</div>
<div>
  <label>hash <input id="algo" value="SHA-256"></label>
  <button id="hashes">Get hashes</button>
  <ol id="list"></ol>
  <button id="sign">Sign and save</button>
  <span id="result"></span>
</div>
<p id="missing" hidden>File not found</p>
<iframe id="doc" data-src="${fn:escapeXml(imgsource)}" style="width:100%;height:70vh;border:0"></iframe>
<script>
  const doc = document.getElementById('doc');
  const stampTemplate = document.getElementById('stampcode').value;
  const signTemplate = document.getElementById('stampsign').value;
  const field = (id) => document.getElementById(id).value;
  let pdfBytes = null;
  function signStamp() {
    return fillSignStamp(signTemplate, field('sn'), field('owner'), field('valid'));
  }
  function showStamps() {
    document.getElementById('stamp').innerHTML = fillStamp(stampTemplate, 1);
    document.getElementById('signstamp').innerHTML = signStamp();
  }
  ['sn', 'owner', 'valid'].forEach((id) => document.getElementById(id).oninput = showStamps);
  showStamps();
  if (doc.dataset.src) loadFile(doc.dataset.src).then((bytes) => { pdfBytes = bytes; showBytes(bytes, 'application/pdf', doc); });
  else document.getElementById('missing').hidden = false;
  const list = document.getElementById('list');
  document.getElementById('hashes').onclick = () => fillHashes(field('algo'), list);
  document.getElementById('sign').onclick = async () => {
    const result = document.getElementById('result');
    const answer = await signData(pastedSignatures(list));
    result.textContent = answer;
    if (answer !== 'Электронная подпись помещена в файловое хранилище' || !pdfBytes) return;
    const x = +field('x'), y = +field('y'), page = +field('page');
    const stamps = [{ svg: signStamp(), page: page, x: x, y: y }];
    if (stampTemplate) stamps.push({ svg: fillStamp(stampTemplate, 1), page: page, x: x, y: y + 90 });
    try {
      result.textContent += '; ' + await savePdf(await stampPdf(pdfBytes, stamps));
    } catch (e) {
      result.textContent += '; error: ' + e;
    }
  };
</script>
</body>
</html>
