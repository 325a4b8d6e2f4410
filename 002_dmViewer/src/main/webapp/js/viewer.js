// Helpers of the dmViewer pages: show the file the controller serves, fill and place stamps,
// send the stamped PDF to savePDF, ask signHash for the hashes and post the signatures to signData.

// the bytes of file?name=... (the session cookie goes along)
async function loadFile(src) {
  const resp = await fetch(src, { credentials: 'same-origin' });
  return new Uint8Array(await resp.arrayBuffer());
}

// shows bytes in an iframe or img through a typed blob, since /file sends no content type
function showBytes(bytes, type, element) {
  element.src = URL.createObjectURL(new Blob([bytes], { type: type }));
}

// the stamp SVG with its ##OPACITY placeholders filled
function fillStamp(template, opacity) {
  return template.split('##OPACITY').join(String(opacity));
}

// the sign stamp SVG with the certificate's serial, owner and validity filled
function fillSignStamp(template, sn, owner, valid) {
  const esc = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
  return template.split('#SN#').join(esc(sn)).split('#OWNER#').join(esc(owner)).split('#VALID#').join(esc(valid));
}

// draws an SVG text on a canvas at 4x and gives the PNG bytes with the SVG's own width and height
function svgToPng(svg) {
  return new Promise((resolve, reject) => {
    const img = new Image();
    img.onload = () => {
      const canvas = document.createElement('canvas');
      canvas.width = img.width * 4;
      canvas.height = img.height * 4;
      canvas.getContext('2d').drawImage(img, 0, 0, canvas.width, canvas.height);
      canvas.toBlob((blob) => blob.arrayBuffer().then((buf) => resolve({ png: buf, width: img.width, height: img.height })), 'image/png');
    };
    img.onerror = reject;
    img.src = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(svg);
  });
}

// puts each stamp {svg, page (1-based, 0 = last), x, y (points from the bottom left)} on the PDF
async function stampPdf(bytes, stamps) {
  const pdf = await PDFLib.PDFDocument.load(bytes);
  for (const st of stamps) {
    const { png, width, height } = await svgToPng(st.svg);
    const image = await pdf.embedPng(png);
    const pages = pdf.getPages();
    const page = pages[st.page > 0 && st.page <= pages.length ? st.page - 1 : pages.length - 1];
    page.drawImage(image, { x: st.x, y: st.y, width: width, height: height });
  }
  return await pdf.save();
}

// posts the stamped PDF as the raw body; the answer is "success" or "error"
async function savePdf(bytes) {
  const resp = await fetch('savePDF', { method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/pdf' }, body: bytes });
  return await resp.text();
}

// the hashes of the session's files, one a token, in the order of the tokens
async function signHashes(algo) {
  const resp = await fetch('signHash?algo=' + encodeURIComponent(algo), { credentials: 'same-origin' });
  const text = await resp.text();
  return text ? text.split('=') : [];
}

// posts one signature a token as sig[], in the order of the hashes; the answer is a message
async function signData(sigs) {
  const form = new URLSearchParams();
  sigs.forEach((s) => form.append('sig[]', s));
  const resp = await fetch('signData', { method: 'POST', credentials: 'same-origin', body: form });
  return await resp.text();
}

// fills the signing form: one field a hash, where the signature made for that hash is pasted
async function fillHashes(algo, list) {
  const hashes = await signHashes(algo);
  list.innerHTML = '';
  hashes.forEach((h, i) => {
    const li = document.createElement('li');
    li.innerHTML = '<code class="hash"></code><br><textarea class="sig" rows="3" cols="80" placeholder="signature (Base64)"></textarea>';
    li.querySelector('.hash').textContent = h;
    list.appendChild(li);
  });
  return hashes;
}

function pastedSignatures(list) {
  return Array.from(list.querySelectorAll('.sig')).map((t) => t.value.trim());
}
